/*
 * Operations a hosting activity uses to drive a content fragment: naming it, attaching the nap
 * controller and data, running go requests and scripts, refreshing, focus and font size.
 */
package net.zalsarix.awo;

import java.util.HashMap;

public interface IntContent {
	public void setTitle(String title);
	public String getTitle();
	public void setNap(NapController nap);
	public void setData(String key, Object data);
	public Object getData(String key);
	public void go();
	public void performGo();
	public void runJs(HashMap<String, Object> param);
	public void refresh();
	public void showContent();
	public void clearFocus();

	void changeFontSize(String fontSize);
	void setWebClient(AppWebClient webClient);
}
