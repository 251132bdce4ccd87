package net.zalsarix.awo;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import net.zalsarix.util.AppWebView;
import net.zalsarix.util.Log;

/**
 * The one WebViewClient of all the app's WebViews: nap://neg/ links go to the NapController,
 * mailto: and tel: links to its mailTo and tel, any other link to the browser.
 */
public class AppWebClient extends WebViewClient {
	private static final String TAG = "AppWebClient";
	private NapController nap;

	public void setNap(NapController nap) {
		this.nap = nap;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.v(TAG, "shouldOverrideUrlLoading: " + url);
		if (url.startsWith("nap://neg/")) {
			for (HashMap<String, String> item : nap.decode(url))
				dispatch(item, view);
		} else if (url.startsWith("mailto:"))
			nap.mailTo(url);
		else if (url.startsWith("tel:"))
			nap.tel(url);
		else
			nap.httpBrowser(url);
		// Returning true keeps the WebView from loading any URL itself, including http links
		// handed to the browser.
		return true;
	}

	private void dispatch(HashMap<String, String> item, WebView view) {
		// A missing action becomes "" and falls to the default branch, since a switch on a null
		// String would throw.
		String action = item.containsKey("action") ? item.get("action") : "";
		switch (action) {
			case "dismissSplashShowContent":
				nap.dismissSplashShowContent();
				break;
			case "showContent":
				nap.showContent();
				break;
			case "reloadContent":
				nap.reloadContent(item.get("uri"));
				break;
			case "menuGo":
				nap.menuGo(item);
				break;
			case "menuGoDone":
				nap.menuGoDone(item);
				break;
			case "enableGesture":
				nap.enableGesture();
				break;
			case "disableGesture":
				nap.disableGesture();
				break;
			case "enableLoading":
				nap.enableLoading();
				break;
			case "disableLoading":
				nap.disableLoading();
				break;
			default:
				nap.run(item, view);
				break;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (view instanceof AppWebView)
			((AppWebView) view).onPageStarted();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (view instanceof AppWebView)
			((AppWebView) view).onPageFinished();
	}
}
