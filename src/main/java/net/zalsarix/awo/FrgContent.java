/*
 * Shows one page of HTML in a WebView, fetched from the backend on first use and kept in the
 * shared data map afterwards. A go request is carried out in performGo once the fragment is
 * resumed. With no cached "content" and a "uri" in the "go" map, it starts a Backend call whose
 * callback stores "content", "godone" and "more" and renders the page. currentStatus moves from
 * EMPTY to LOAD when the call starts, and to FULL when it answers or fails.
 */
package net.zalsarix.awo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;

import java.util.HashMap;

import net.zalsarix.util.AppWebView;
import net.zalsarix.util.Backend;
import net.zalsarix.util.HJSONfunctions;
import net.zalsarix.util.Log;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class FrgContent extends FrgContentBase {
	private static final String TAG = "FrgContent";
	private AppWebClient webClient;
	/**
	 * Request in flight for this fragment; it is cancelled before a new download starts and when
	 * the fragment is destroyed.
	 */
	private Call downloadCall;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView " + title);
		View view = inflater.inflate(R.layout.frg_content, container, false);
		
		webContent = (AppWebView) view.findViewById(R.id.webView);
		webContent.setScrollBarStyle(AppWebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webContent.getSettings().setUseWideViewPort(false);
		webContent.getSettings().setJavaScriptEnabled(true);
		// webClient must be supplied through setWebClient before the view is created, because the
		// value it holds at this point is the one the WebView keeps.
		webContent.setWebViewClient(webClient);
		webContent.bringToFront();
		webContent.setTag("content");
		webContent.requestFocus(View.FOCUS_DOWN);
		webContent.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// fix Android 5 and up, mixed http / https problem
			webContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING); // enable super small
		}
		
		return view;
	}

	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate " + title);
		super.onCreate(savedInstanceState);
		
		Log.v(TAG, "savedInstanceState = " + savedInstanceState);
		
		// Remembers the font size the page is rendered with, so performGo can compare it with the
		// app's setting later and restyle the page only when it changed.
		fontSize = ((App) getActivity().getApplicationContext()).getFontSize();
	}
	
	@Override
	public void onResume() {
		Log.v(TAG, "onResume " + title);
		super.onResume();
		
		// go() sets this flag when it is called before the fragment was resumed; the deferred
		// request runs here.
		if (bShouldPerformGo)
			performGo();
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy " + title);
		// OkHttp reports isExecuted as true once the call was enqueued, so only a request that was
		// actually started is cancelled.
		if (downloadCall != null && downloadCall.isExecuted())
			downloadCall.cancel();
		
		if (webContent != null) {
			webContent.clearHistory();
			// Loading a blank page unloads the current one before the reference is dropped.
			webContent.loadUrl("about:blank");
			webContent = null;
		}
		
		super.onDestroy();
	}

	public void setWebClient(AppWebClient  webClient) {
		this.webClient = webClient;
	}

	public void performGo() {
		bShouldPerformGo = false;
		
		@SuppressWarnings("unchecked")
		HashMap<String, Object> param = (HashMap<String, Object>) data.get("go");
		Log.v(TAG, "go title " + title);
		// nap.jsGo receives the "go" map on every performGo, whether the page is already loaded or
		// not.
		nap.jsGo(param);
		
		// The page is already loaded, so only the surrounding state is brought up to date: the
		// "godone" data, the font size and the more menu. Nothing is downloaded again.
		if (currentStatus == Status.FULL) {
			nap.actionBarGoDone((HashMap<String, Object>) getData("godone"));
			if (getActivity() == null)
				return;
			
			String sFontSize = ((App) getActivity().getApplicationContext()).getFontSize();
			if (!sFontSize.equals(fontSize))
				changeFontSize(sFontSize);

			moreMenuRefresh();
		} else {
			// Example: the first go with a "uri" and no cached content downloads. A go after
			// refresh, which nulls "content", downloads again. Content placed in data by the
			// caller is rendered directly.
			if (getData("content") == null && param.containsKey("uri"))
				startDownload(param);
			else {
				currentStatus = Status.FULL;
				refreshView();
			}
		}
	}
	
	@Override
	public void refresh() {
		Log.v(TAG, "refresh " + title);
		
		// A request that is already running is left alone, so repeated refreshes don't start
		// parallel downloads.
		if (currentStatus == Status.LOAD)
			return;
		
		currentStatus = Status.EMPTY;
		// Clearing the cached content is what makes the following performGo download again instead
		// of re-rendering.
		setData("content", null);
		go();
	}
	
	@Override
	public void changeFontSize(String fontSize) {
		Log.v(TAG, "changeFontSize " + fontSize);
		this.fontSize = fontSize;
		// Calls a fontsize function that the loaded page defines on its content object, so the
		// text is restyled without reloading the HTML.
		webContent.loadUrl("javascript:content.fontsize('" + fontSize + "')");
	}
	
	public void runJsInContent(String js) {
		Log.v(TAG, "runJsInContent " + js);
		webContent.loadUrl("javascript:" + js);
	}
	
	private void refreshView() {
		// The "{neg.fontsize}" placeholders are filled in before the HTML reaches the WebView;
		// null content passes through as null.
		String feed = parseFontSize((String) getData("content"));
		webContent.loadDataWithBaseURL("https://backend.example", feed, "text/html", "UTF-8", null);
		nap.actionBarGoDone((HashMap<String, Object>) getData("godone"));
	}
	
	public void clearFocus() {
		if (webContent != null) {
			webContent.clearFocus();
			
			if (getActivity() != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard that may still be open for an input field in the page.
				imm.hideSoftInputFromWindow(webContent.getApplicationWindowToken(), 0);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void startDownload(HashMap<String, Object> param) {
		nap.enableLoading();
		currentStatus = Status.LOAD;
		
		// A previous request for this fragment is cancelled so that its late answer cannot
		// overwrite the new one.
		if (downloadCall != null && downloadCall.isExecuted())
			downloadCall.cancel();
		
		String method;
		// The request method comes from the "go" map and defaults to GET.
		if (param.containsKey("method"))
			method = (String) param.get("method");
		else
			method = "GET";
		
		HashMap<String, Object> postData = null;
		if (param.containsKey("data")) {
			try {
				// The "data" entry is a JSON string. If it doesn't parse, the error is logged and
				// the request goes out with no post data.
				JSONObject jData = new JSONObject((String) param.get("data"));
				postData = HJSONfunctions.fromJson(jData);
			} catch (JSONException e) {
				Log.e(TAG, "starDownload, exception: " + e.getMessage());
			}
		}
		downloadCall = Backend.call(App.buildUri((String) param.get("uri")), method, postData, new Backend.BackendCallback() {
			@SuppressWarnings("unchecked")
			public void onResponse(Call call, Response response, HashMap<String, Object> data, String rawOutput) {
				// A response arriving after the fragment has left its activity is dropped.
				if (getActivity() == null)
					return;
				currentStatus = Status.FULL;
				
				if (data.containsKey("more")) {
					// The more menu HTML is stored with the font size already substituted and
					// handed to the activity, which must be an ActMain.
					String more = parseFontSize((String) data.get("more"));
					setData("more", more);
					((ActMain) getActivity()).moreMenuRefresh(more);
				}
				
				setData("content", data.get("content"));
				setData("godone", data.get("godone"));
				
				refreshView();
			};
			
			public void onFailure(Call call, Exception e) {
				if (getActivity() == null)
					return;
				// Leaving LOAD here lets refresh start a new download from the Retry button.
				currentStatus = Status.FULL;

				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.app_name)
					.setMessage(R.string.error_netnodata)
					.setNegativeButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK calls nap.disableLoading, pairing the enableLoading made when the
							// download started; the fragment keeps what it showed before.
							nap.disableLoading();
						}
					})
					.setPositiveButton(R.string.common_retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Retry goes through refresh, which clears the cached content and
							// issues a new go.
							refresh();
						}
					})
					.create().show();
			};
		});
	}
}
