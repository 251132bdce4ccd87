/*
 * Holds the state shared by content fragments: a title, a string-keyed data map that carries the
 * "go" request and the downloaded results, a load status, and the nap controller. go() runs
 * performGo at once when the fragment is resumed; otherwise it sets bShouldPerformGo for the
 * subclass's onResume. It also fills the "{neg.fontsize}" placeholder in HTML and pushes the
 * "more" HTML to the hosting ActMain.
 */
package net.zalsarix.awo;

import android.support.v4.app.Fragment;

import java.util.HashMap;

import net.zalsarix.util.AppWebView;
import net.zalsarix.util.Helper;

public abstract class FrgContentBase extends Fragment implements IntContent {
	public enum Status { EMPTY, LOAD, FULL };
	public static final String TAG= "FrgContentBase";
	/**
	 * EMPTY until a download starts, LOAD while it runs, FULL once content is present.
	 */
	public Status currentStatus = Status.EMPTY;
	
	protected String title = null;
	protected HashMap<String, Object> data = new HashMap<String, Object>();

	protected NapController nap;
	protected AppWebView webContent;
	protected String fontSize;
	protected boolean bShouldPerformGo = false;
	
	public void go() {
		if (isResumed())
			performGo();
		else
			bShouldPerformGo = true;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setNap(NapController nap) {
		this.nap = nap;
	}
	
	/**
	 * A missing key and a key stored with null both give null.
	 */
	public Object getData(String key) {
		if (data.containsKey(key))
			return data.get(key);
		
		return null;
	}
	
	public void setData(String key, Object value) {
		data.put(key, value);
	}
	
	public String parseFontSize(String html) {
		if (html == null)
			return html;
		
		String fontSize;
		// Without an activity, "default" is substituted.
		if (getActivity() != null)
			fontSize = ((App) getActivity().getApplication()).getFontSize();
		else
			fontSize = "default";
		
		return parseFontSize(html, fontSize);
	}
	
	public String parseFontSize(String html, String fontSize) {
		if (html == null)
			return html;
		
		HashMap<String, String> replace = new HashMap<String, String>();
		replace.put("{neg.fontsize}", fontSize);
		return Helper.strReplace(html, replace);
	}
	
	public void moreMenuRefresh() {
		String moreHtml = "";
		// Without a "more" entry, the menu is refreshed with an empty string.
		if (data.containsKey("more")) {
			String more = (String) data.get("more");
			moreHtml = parseFontSize(more);
		}
		
		((ActMain) getActivity()).moreMenuRefresh(moreHtml);
	}
	
	public void runJs(HashMap<String, Object> call) {
		webContent.loadUrl("javascript:" + call.get("function") + "(" + call.get("param") + ");");
	}
	
	public void refresh() {}
	
	public void showContent() {};
	
	public void clearFocus() {};
}
