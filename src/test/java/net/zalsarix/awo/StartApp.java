package net.zalsarix.awo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalsarix.util.HSettings;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app on a running portal and prints what its screen holds; not part of the plain test
 * run. Robolectric is the host, and it runs no page script: this does the host's part only, running
 * each loaded page's onload link as the device's WebView would.
 *
 *   mvn -B test -Dtest=StartApp -Dportal=http://127.0.0.1:8080 [-Dcategory=news] [-Dnap='[{...},...]']
 */
public class StartApp extends AppTestBase {
	private static final Pattern ONLOAD = Pattern.compile("window\\.onload = function \\(\\) \\{ location\\.href = '([^']*)'");
	/** The last page load each WebView was seen to hold. */
	private final Map<WebView, ShadowWebView.LoadDataWithBaseURL> seen = new IdentityHashMap<>();

	@Test
	public void run() throws Exception {
		HSettings.putString(App.KEY_BACKEND, System.getProperty("portal", "http://127.0.0.1:8080"));
		if (System.getProperty("category") != null)
			app.setCategory(System.getProperty("category"));
		start();
		waitFor(() -> html(view(R.id.leftMenu)) != null || ShadowDialog.getLatestDialog() != null);
		settle();

		JSONArray actions = new JSONArray(System.getProperty("nap", "[]"));
		for (int i = 0; i < actions.length(); i++) {
			System.out.println("\n=== nap " + actions.get(i));
			nap(content() != null ? content() : view(R.id.actionBar), "[" + actions.get(i) + "]");
			settle();
		}
		print();
	}

	/**
	 * Lets the answers arrive, then hands the onload link of each page newly loaded into a WebView
	 * (a reload of the same HTML too) to that WebView's own client, until no page is new.
	 */
	private void settle() throws InterruptedException {
		for (boolean loaded = true; loaded; ) {
			int quiet = 0;
			for (int i = 0; i < 200 && quiet < 5; i++) {
				Thread.sleep(50);
				idle();
				Fragment top = top();
				quiet = top instanceof FrgContentBase && ((FrgContentBase) top).currentStatus == FrgContentBase.Status.LOAD ? 0 : quiet + 1;
			}
			loaded = false;
			for (WebView view : webViews()) {
				ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
				if (page == null || seen.put(view, page) == page)
					continue;
				loaded = true;
				Matcher onload = ONLOAD.matcher(page.data);
				if (onload.find())
					shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, onload.group(1));
				idle();
			}
		}
	}

	/** Navbar, menu, more menu and each content fragment's WebView. */
	private List<WebView> webViews() {
		List<WebView> views = new ArrayList<>(Arrays.asList(view(R.id.actionBar), view(R.id.leftMenu), view(R.id.moreMenu)));
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (webView(f) != null)
				views.add(webView(f));
		return views;
	}

	@SuppressWarnings("unchecked")
	private void print() {
		System.out.println("\n=== screen");
		System.out.println("splash: " + (act.findViewById(R.id.splash).getVisibility() == View.VISIBLE ? "shown" : "gone"));
		System.out.println("more menu: " + (act.findViewById(R.id.aroundMoreMenu).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		show("navbar", view(R.id.actionBar));
		show("menu", view(R.id.leftMenu));
		show("more", view(R.id.moreMenu));
		Fragment top = top();
		if (top != null) {
			HashMap<String, Object> go = (HashMap<String, Object>) ((IntContent) top).getData("go");
			System.out.println("content: " + top.getClass().getSimpleName() + ", uri " + (go == null ? null : go.get("uri")));
			show("content", content());
			if (html(content()) != null)
				System.out.println("    text " + html(content()).replaceAll("(?s)<script.*?</script>|<title>.*?</title>", "")
						.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
			ListView list = top.getView() == null ? null : (ListView) top.getView().findViewById(R.id.list);
			if (list != null)
				System.out.println("thumbnails: " + ((IntContent) top).getData("thumb") + ", list " + (list.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
			if (top instanceof FrgMap)
				System.out.println("map point: " + ((FrgMap) top).getData("point"));
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			System.out.println("dialog: " + (message == null ? dialog : message.getText()));
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		for (Intent intent; (intent = shadowOf(act).getNextStartedActivity()) != null; )
			System.out.println("activity started: " + intent + " " + intent.getExtras());
	}

	private static void show(String name, WebView view) {
		if (view == null)
			return;
		String html = html(view);
		String title = html == null ? null : html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
		System.out.println(name + ": " + (html == null ? "nothing loaded" : title.equals(html) ? html.split("\n")[0] : title));
		for (String url : urls(view))
			System.out.println("    js " + url);
	}
}
