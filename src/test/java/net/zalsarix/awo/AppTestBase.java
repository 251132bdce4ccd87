package net.zalsarix.awo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.zalsarix.util.HSettings;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts ActMain against a MockWebServer backend, as the launcher does, and drives it with
 * nap://neg/ links handed to the app's AppWebClient, as a page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {
	protected MockWebServer server;
	/** Answer bodies by request path (query included); other paths get HTTP 404. */
	protected final Map<String, MockResponse> pages = new HashMap<>();
	protected final List<RecordedRequest> requests = new ArrayList<>();
	protected App app;
	protected ActivityController<ActMain> controller;
	protected ActMain act;

	/** Keeps every URL a WebView was sent, javascript: calls included. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		public final List<String> urls = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			urls.add(url);
			super.loadUrl(url);
		}

		/** Robolectric's WebView keeps no frame; a device's lays it out as any View. */
		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) throws Throwable {
			return (boolean) MethodHandles.privateLookupIn(WebView.class, MethodHandles.lookup())
					.findSpecial(View.class, "setFrame", MethodType.methodType(boolean.class, int.class, int.class, int.class, int.class), WebView.class)
					.invoke((WebView) realView, left, top, right, bottom);
		}
	}

	@Before
	public void startBackend() throws Exception {
		System.setProperty("http.agent", "Robolectric (test)");
		app = (App) RuntimeEnvironment.getApplication();
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				synchronized (requests) {
					requests.add(request);
				}
				MockResponse page = pages.get(request.getPath());
				return page != null ? page : new MockResponse().setResponseCode(404);
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		HSettings.putString(App.KEY_BACKEND, server.url("").toString().replaceAll("/$", ""));
	}

	@After
	public void stopBackend() throws Exception {
		server.shutdown();
	}

	/** The envelope the backend answers with around a JSON body. */
	protected static MockResponse ok(String body) {
		return new MockResponse().setBody("{\"head\":{\"status\":\"ok\"},\"body\":" + body + "}");
	}

	protected static String napLink(String json) {
		return "nap://neg/" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	protected ActMain start(Intent intent) {
		controller = Robolectric.buildActivity(ActMain.class, intent).setup();
		act = controller.get();
		idle();
		return act;
	}

	protected ActMain start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), ActMain.class));
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, as AsyncTask answers arrive there. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
			idle();
		}
	}

	protected int requestCount(String path) {
		synchronized (requests) {
			int n = 0;
			for (RecordedRequest r : requests)
				if (r.getPath().equals(path))
					n++;
			return n;
		}
	}

	/** Hands a nap link to the view's WebViewClient, as the WebView does for a page's link. */
	protected void nap(WebView from, String json) {
		shadowOf(from).getWebViewClient().shouldOverrideUrlLoading(from, napLink(json));
		idle();
	}

	protected WebView view(int id) {
		return (WebView) act.findViewById(id);
	}

	/** The content fragment on top: the one not hidden. */
	protected Fragment top() {
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (!f.isHidden())
				return f;
		return null;
	}

	/** Whether the content on top has its answer. */
	protected boolean topLoaded() {
		return ((FrgContentBase) top()).currentStatus == FrgContentBase.Status.FULL;
	}

	/** The content WebView of the fragment on top. */
	protected WebView content() {
		return webView(top());
	}

	/** A content fragment's WebView: webView, or the thumb header's content. */
	protected static WebView webView(Fragment f) {
		if (f == null || f.getView() == null)
			return null;
		View v = f.getView().findViewById(R.id.webView);
		return (WebView) (v != null ? v : f.getView().findViewById(R.id.content));
	}

	protected static String html(WebView view) {
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
		return data == null ? null : data.data;
	}

	protected static List<String> urls(WebView view) {
		return ((RecordingWebView) Shadow.extract(view)).urls;
	}

	/** Starts ActMain with a category stored, and shows /mobile's page as its script would. */
	protected ActMain startShown(String content) throws InterruptedException {
		app.setCategory("news");
		pages.put("/mobile", ok("{\"navbar\":\"<nav>\",\"menu\":\"<menu>\",\"content\":\"" + content
				+ "\",\"godone\":{\"right\":\"refresh\"}}"));
		start();
		waitFor(() -> html(view(R.id.leftMenu)) != null);
		nap(view(R.id.actionBar), "[{\"action\":\"dismissSplashShowContent\"}]");
		return act;
	}
}
