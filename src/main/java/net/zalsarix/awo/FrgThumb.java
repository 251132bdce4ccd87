/*
 * Shows an HTML description above a list of thumbnails, both taken from one backend answer. The
 * WebView sits in the list's header, and a footer holder is sized by the AdpThumb adapter; the
 * list stays invisible until showContent is called. When nothing is cached, performGo downloads
 * the "go" uri with GET and stores "content", "godone", "more" and "thumb" in the data map. It
 * then renders the HTML and feeds the thumbnail list to the adapter. Status moves EMPTY, LOAD,
 * FULL as in the other content fragments, but a failed download returns it to EMPTY.
 */
package net.zalsarix.awo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.AppWebView;
import net.zalsarix.util.Backend;
import net.zalsarix.util.Log;

import okhttp3.Call;
import okhttp3.Response;

public class FrgThumb extends FrgContentBase {
	private static final String TAG = "FrgThumb";
	public static ArrayList<HashMap<String, String>> thumbList;
	
	private LinearLayout footer;
	private ListView lvList;
	private AdpThumb mAdapter;
	private AppWebClient webClient;
	private Call downloadCall;
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView " + title);
		View view = inflater.inflate(R.layout.frg_thumb, container, false);

		// Header and footer are inflated without a parent because the ListView adds them as rows
		// of its own.
		LinearLayout header = (LinearLayout) inflater.inflate(R.layout.thumb_header, null, false);
		footer = (LinearLayout) inflater.inflate(R.layout.thumb_footer, null, false);
		
		// The WebView lives inside the header row and so scrolls with the list, which is why its
		// own scroll bars are switched off.
		webContent = (AppWebView) header.findViewById(R.id.content);
		webContent.setVerticalScrollBarEnabled(false);
		webContent.setHorizontalScrollBarEnabled(false);
		webContent.getSettings().setUseWideViewPort(false);
		webContent.getSettings().setJavaScriptEnabled(true);
		// webClient must be supplied through setWebClient before the view is created; the value
		// held at this point is the one installed.
		webContent.setWebViewClient(webClient);
		webContent.bringToFront();
		webContent.setTag("content");
		webContent.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// fix Android 5 and up, mixed http / https problem
			webContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING); // enable super small
		}
		
		// Starts with an empty list; the rows arrive in refreshView from the "thumb" entry.
		mAdapter = new AdpThumb(getActivity(), new ArrayList<HashMap<String, String>>());
		
		LinearLayout holder = (LinearLayout) footer.findViewById(R.id.holder);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.getLayoutParams();
		// The footer holder takes the adapter's computed width so it lines up with the thumbnail
		// grid.
		params.width = mAdapter.getHolderWidth();
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		holder.setLayoutParams(params);

		lvList = (ListView) view.findViewById(R.id.list);
		// Header and footer are added before setAdapter, which older ListView versions require;
		// the false flag keeps them from being selectable.
		lvList.addHeaderView(header, null, false);
		lvList.addFooterView(footer, null, false);
		lvList.setAdapter(mAdapter);
		// Hidden until showContent makes the list visible.
		lvList.setVisibility(ListView.INVISIBLE);
		
		return view;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate " + title);
		super.onCreate(savedInstanceState);
    	
		// The font size at creation, which performGo compares with the app's current setting.
		fontSize = ((App) getActivity().getApplicationContext()).getFontSize();
    }
	
	@Override
	public void onResume() {
		Log.v(TAG, "onResume " + title);
		super.onResume();
		if (bShouldPerformGo)
			performGo();
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy " + title);
		// Cancels only a request that was enqueued; the WebView is left as it is.
		if (downloadCall != null && downloadCall.isExecuted())
			downloadCall.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
        // After a configuration change the grid is recalculated and the adapter set again, so the
        // list rebuilds its rows with the new layout.
        mAdapter.calculateGrid();
        lvList.setAdapter(mAdapter);
        lvList.invalidate();
        lvList.invalidateViews();

        LinearLayout holder = (LinearLayout) footer.findViewById(R.id.holder);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.getLayoutParams();
		params.width = mAdapter.getHolderWidth();
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		holder.setLayoutParams(params);
		
		// The header HTML is also reloaded from the cached content.
		String feed = parseFontSize( (String) getData("content") );
		webContent.loadDataWithBaseURL("https://backend.example", feed, "text/html", "UTF-8", null);
	}

	public void setWebClient(AppWebClient  webClient) {
		this.webClient = webClient;
	}

	public void performGo() {
		bShouldPerformGo = false;
		
		@SuppressWarnings("unchecked")
		HashMap<String, Object> param = (HashMap<String, Object>) data.get("go");
		Log.v(TAG, "go title " + title);
		Log.v(TAG, "go param " + param);
		Log.v(TAG, "go status " + currentStatus);
		nap.jsGo(param);
		
		// Content is already present, so only "godone", the font size and the more menu are
		// brought up to date.
		if (currentStatus == Status.FULL) {
			nap.actionBarGoDone((HashMap<String, Object>) getData("godone"));
			
			String sFontSize = ((App) getActivity().getApplicationContext()).getFontSize();
			// If the app's font size differs from the one last applied, the page is rebuilt with
			// the new size.
			if (!sFontSize.equals(fontSize))
				changeFontSize(sFontSize);

			moreMenuRefresh();
		} else {
			// Only a missing "content" together with a "uri" leads to a download; otherwise
			// whatever is cached, possibly null, is rendered.
			if (getData("content") == null && param.containsKey("uri"))
				startDownload((String) param.get("uri"));
			else {
				currentStatus = Status.FULL;
				refreshView();
			}
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void refreshView() {
		String feed = parseFontSize( (String) getData("content") );
		webContent.loadDataWithBaseURL("https://backend.example", feed, "text/html", "UTF-8", null);
		
		// The "thumb" entry must be a list of string maps, and the adapter receives it as it is.
		mAdapter.setData((ArrayList<HashMap<String, String>>) getData("thumb"));
		mAdapter.notifyDataSetChanged();
        lvList.invalidate();
		nap.actionBarGoDone((HashMap<String, Object>) data.get("godone"));
	}
	
	public void showContent() {
		lvList.setVisibility(ListView.VISIBLE);
	}
	
	public void changeFontSize(String fontSize) {
		// The HTML is reloaded in full rather than restyled by script. The substituted size is the
		// app's current setting, read by parseFontSize, which is the same value performGo passes
		// in.
		this.fontSize = fontSize;
		String feed = parseFontSize( (String) getData("content") );
		webContent.loadDataWithBaseURL("https://backend.example", feed, "text/html", "UTF-8", null);
	}
	
	private void startDownload(String uri) {
		Log.v(TAG, "startDownload " + uri);
		
		// The earlier request is cancelled before the new one is made, so its answer cannot
		// overwrite the new content.
		if (downloadCall != null && downloadCall.isExecuted())
			downloadCall.cancel();
		
		nap.enableLoading();
		currentStatus = Status.LOAD;
	
		// Always a GET with no body, unlike FrgContent, which reads the method and data from the
		// "go" map.
		downloadCall = Backend.call(App.buildUri(uri), "GET", null, new Backend.BackendCallback() {
			@SuppressWarnings("unchecked")
			public void onResponse(Call call, Response response, HashMap<String, Object> data,String rawOutput) {
				// Answers that arrive after the fragment has lost its activity are dropped.
				if (getActivity() == null)
					return;
				currentStatus = Status.FULL;
				
				if (data.containsKey("more")) {
					// The more menu HTML gets its font size here, is cached, and is pushed to the
					// activity, which must be an ActMain.
					String more = parseFontSize((String) data.get("more"));
					setData("more", more);
					((ActMain) getActivity()).moreMenuRefresh(more);
				}

				setData("content", data.get("content"));
				setData("godone", data.get("godone"));
				setData("thumb", data.get("thumb"));
				refreshView();
			};
			
			public void onFailure(Call call, Exception e) {
				if (getActivity() == null)
					return;
				// Returning to EMPTY makes a later go treat the page as not loaded.
				currentStatus = Status.EMPTY;

				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.app_name)
					.setMessage(R.string.error_netnodata)
					.setNegativeButton(R.string.common_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Close finishes the whole activity rather than only dismissing the
							// dialog.
							getActivity().finish();
						}
					})
					.setPositiveButton(R.string.common_retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							refresh();
						}
					})
					.create().show();
			};
		});
	}
}
