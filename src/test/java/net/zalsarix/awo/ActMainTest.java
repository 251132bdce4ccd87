/*
 * Tests ActMain end to end on Robolectric against the mock backend from AppTestBase. Each test
 * first brings up the start page with startShown. It then feeds nap actions to the content, navbar
 * or menu WebViews and checks what they loaded, which requests the backend recorded, and which
 * dialogs, intents and toasts followed. Helpers register canned pages by path, send a go action
 * and wait for its HTML, and search the recorded requests and javascript: URLs.
 */
package net.zalsarix.awo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * ActMain's navigation, reload, menus, font size, loading indicator, outside apps, debug info, page
 * dialogs, backend session and image cache cleanup, each driven as a page drives it.
 */
public class ActMainTest extends AppTestBase {

	/**
	 * Every page answers with its content and a godone of {"right":"refresh"}, which later reaches
	 * the navbar as a navbar.godone call.
	 */
	private void page(String uri, String content) {
		pages.put(uri, ok("{\"content\":\"" + content + "\",\"godone\":{\"right\":\"refresh\"}}"));
	}

	/**
	 * param is the inside of the param object, for example "uri":"/a","stack":"push"; waiting for
	 * the HTML covers the background download, whose answer arrives on the main looper.
	 */
	private void go(String param, String expectedHtml) throws InterruptedException {
		nap(content(), "[{\"action\":\"go\",\"param\":{" + param + "}}]");
		waitFor(() -> expectedHtml.equals(html(content())));
	}

	/**
	 * Searches newest first, so a path requested twice yields its latest request; the lock matches
	 * the one the server's dispatcher thread holds while adding.
	 */
	private RecordedRequest last(String path) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--)
				if (requests.get(i).getPath().equals(path))
					return requests.get(i);
		}
		return null;
	}

	/**
	 * Matches by prefix because the navbar and menu go calls carry a JSON argument the test does
	 * not pin down.
	 */
	private static boolean sent(WebView view, String prefix) {
		for (String url : urls(view))
			if (url.startsWith(prefix))
				return true;
		return false;
	}

	@Test
	public void navigatePushSubstackClearAndBack() throws Exception {
		startShown("<p>start</p>");
		page("/a", "<p>a</p>");
		page("/s", "<p>s</p>");
		page("/t", "<p>t</p>");
		go("\"uri\":\"/a\",\"stack\":\"push\"", "<p>a</p>");
		// A push tells both the navbar and the left menu through go calls.
		assertTrue(sent(view(R.id.actionBar), "javascript:navbar.go({") && sent(view(R.id.leftMenu), "javascript:menu.go({"));
		assertTrue(urls(view(R.id.actionBar)).contains("javascript:navbar.godone({\"right\":\"refresh\"})"));
		nap(content(), "[{\"action\":\"menuGoDone\",\"param\":{\"active\":\"a\"}}]");
		assertTrue(sent(view(R.id.leftMenu), "javascript:menu.godone({"));

		// Substacks keep their fragments: switching back to s must bring back the very same
		// fragment.
		go("\"uri\":\"/s\",\"substack\":\"s\"", "<p>s</p>");
		Fragment s = top();
		go("\"uri\":\"/t\",\"substack\":\"t\"", "<p>t</p>");
		go("\"uri\":\"/s\",\"substack\":\"s\"", "<p>s</p>");
		assertSame(s, top());
		// Only one request for /s means the return to substack s reused the fragment instead of
		// downloading again.
		assertEquals(1, requestCount("/s"));
		nap(content(), "[{\"action\":\"refresh\"}]");
		// An explicit refresh does fetch /s a second time; the wait also needs the top fragment to
		// reach FULL status.
		waitFor(() -> requestCount("/s") == 2 && topLoaded());

		// A single back from the substack lands on the start page, leaving one fragment in the
		// manager.
		act.onBackPressed();
		idle();
		assertEquals("<p>start</p>", html(content()));
		assertEquals(1, act.getSupportFragmentManager().getFragments().size());

		go("\"uri\":\"/a\",\"stack\":\"push\"", "<p>a</p>");
		// stack clear replaces the whole stack with the new page, so one back afterwards finishes
		// the activity.
		go("\"uri\":\"/t\",\"stack\":\"clear\"", "<p>t</p>");
		assertEquals(1, act.getSupportFragmentManager().getFragments().size());
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	@Test
	public void postSendsTheDataAsFormFieldsWithIndexedLists() throws Exception {
		startShown("start");
		page("/form", "<p>sent</p>");
		// The data is a JSON string inside param; the list ids is expected to become the form
		// fields ids[0] and ids[1] in order.
		go("\"uri\":\"/form\",\"stack\":\"push\",\"method\":\"POST\",\"data\":\"{\\\"name\\\":\\\"Ann\\\",\\\"ids\\\":[\\\"4\\\",\\\"7\\\"]}\"",
				"<p>sent</p>");
		RecordedRequest post = last("/form");
		assertEquals("POST", post.getMethod());
		String body = post.getBody().readUtf8();
		// Each part carries its own Content-Length: "Ann" is 3 bytes, and "4" and "7" are 1 byte
		// each.
		assertTrue(body.contains("name=\"name\"\r\nContent-Length: 3\r\n\r\nAnn"));
		assertTrue(body.contains("name=\"ids[0]\"\r\nContent-Length: 1\r\n\r\n4"));
		assertTrue(body.contains("name=\"ids[1]\"\r\nContent-Length: 1\r\n\r\n7"));
	}

	@Test
	public void refreshLoadAndReloadContentDownloadAgain() throws Exception {
		startShown("start");
		page("/a", "<p>a</p>");
		page("/b", "<p>b</p>");
		page("/c", "<p>c</p>");
		go("\"uri\":\"/a\",\"stack\":\"push\"", "<p>a</p>");
		nap(content(), "[{\"action\":\"refresh\"}]");
		waitFor(() -> requestCount("/a") == 2 && topLoaded());
		// load and reloadContent both replace the shown page with the download of a new URI.
		nap(content(), "[{\"action\":\"load\",\"param\":{\"uri\":\"/b\"}}]");
		waitFor(() -> "<p>b</p>".equals(html(content())));
		nap(content(), "[{\"action\":\"reloadContent\",\"param\":{\"uri\":\"/c\"}}]");
		waitFor(() -> "<p>c</p>".equals(html(content())));
	}

	/** Lets the drawer slide: Robolectric draws no frames, a device's screen does. */
	private void frames() {
		// Twenty steps of 50 ms each give the drawer one second of drawn time to finish its slide
		// on a 320 by 470 canvas.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			act.getWindow().getDecorView().draw(canvas);
		}
	}

	@Test
	public void menuAndMoreOpenAndCloseWithTheirCallbacks() throws Exception {
		startShown("start");
		page("/a", "<p>a</p>");
		go("\"uri\":\"/a\",\"stack\":\"push\"", "<p>a</p>");
		DrawerLayout drawer = (DrawerLayout) act.findViewById(R.id.drawer);
		WebView navbar = view(R.id.actionBar);
		// menu toggles the drawer, and the navbar hears onBeforeMenuShow and onAfterMenuShow on
		// opening and onAfterMenuHide on closing.
		nap(navbar, "[{\"action\":\"menu\"}]");
		frames();
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		assertTrue(urls(navbar).contains("javascript:navbar.onBeforeMenuShow()"));
		assertTrue(urls(navbar).contains("javascript:navbar.onAfterMenuShow()"));
		nap(navbar, "[{\"action\":\"menu\"}]");
		frames();
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		assertTrue(urls(navbar).contains("javascript:navbar.onAfterMenuHide()"));

		View more = act.findViewById(R.id.aroundMoreMenu);
		View curtain = act.findViewById(R.id.menuCurtain);
		// more shows the more menu and a curtain behind it; a tap on the curtain hides both and
		// calls onAfterMoreHide.
		nap(navbar, "[{\"action\":\"more\"}]");
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals(View.VISIBLE, curtain.getVisibility());
		assertTrue(urls(navbar).contains("javascript:navbar.onAfterMoreShow()"));
		curtain.performClick();
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(View.GONE, curtain.getVisibility());
		assertTrue(urls(navbar).contains("javascript:navbar.onAfterMoreHide()"));

		nap(navbar, "[{\"action\":\"more\"}]");
		// With the more menu open, back only closes it, so the content stays on page /a.
		act.onBackPressed();
		idle();
		assertEquals(View.GONE, more.getVisibility());
		assertEquals("<p>a</p>", html(content()));

		// disableGesture locks the drawer closed, and the next back unlocks it again.
		nap(content(), "[{\"action\":\"disableGesture\"}]");
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
		act.onBackPressed();
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
	}

	@Test
	public void fontSizeIsStoredSentAndReplacedInTheNextPage() throws Exception {
		startShown("start");
		nap(view(R.id.actionBar), "[{\"action\":\"more\"}]");
		// The font size is stored in App and sent to both the content and the more menu, whose
		// calls use different quoting.
		nap(view(R.id.moreMenu), "[{\"action\":\"fontsize\",\"param\":{\"fontsize\":\"large\"}}]");
		assertEquals("large", app.getFontSize());
		assertTrue(urls(content()).contains("javascript:content.fontsize('large')"));
		assertTrue(urls(view(R.id.moreMenu)).contains("javascript:more.fontsize(\"large\")"));

		// The next page's {neg.fontsize} placeholders, in both its content and its more menu, are
		// replaced with the stored size.
		pages.put("/f", ok("{\"content\":\"<p class='{neg.fontsize}'>\",\"godone\":{},\"more\":\"<b>{neg.fontsize}</b>\"}"));
		go("\"uri\":\"/f\",\"stack\":\"push\"", "<p class='large'>");
		assertEquals("<b>large</b>", html(view(R.id.moreMenu)));
	}

	@Test
	public void loadingSwitchesTheNavbarOnlyFromAShownView() throws Exception {
		startShown("start");
		WebView start = content();
		page("/a", "<p>a</p>");
		go("\"uri\":\"/a\",\"stack\":\"push\"", "<p>a</p>");
		// urls returns the shadow's live list, so the checks below see the calls made after this
		// line.
		List<String> navbar = urls(view(R.id.actionBar));
		nap(content(), "[{\"action\":\"loading\",\"param\":{\"loading\":\"1\"}}]");
		assertEquals("javascript:navbar.loading(true)", navbar.get(navbar.size() - 1));
		nap(content(), "[{\"action\":\"loading\",\"param\":{\"loading\":\"0\"}}]");
		assertEquals("javascript:navbar.loading(false)", navbar.get(navbar.size() - 1));
		int before = navbar.size();
		// The start page is hidden beneath /a, so its loading action must add nothing to the
		// navbar.
		nap(start, "[{\"action\":\"loading\",\"param\":{\"loading\":\"1\"}}]");
		assertEquals(before, navbar.size());
	}

	@Test
	public void mailTelAndBrowserLinksGoToOtherAppsOrToast() throws Exception {
		startShown("start");
		WebView page = content();
		// A mailto: link opens a VIEW intent on the same URI, a tel: link opens a DIAL intent, and
		// the httpbrowser action opens its uri.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:info@example.org");
		Intent mail = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:info@example.org", mail.getDataString());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:+4312345");
		assertEquals(Intent.ACTION_DIAL, shadowOf(act).getNextStartedActivity().getAction());
		nap(page, "[{\"action\":\"httpbrowser\",\"param\":{\"uri\":\"https://example.org/\"}}]");
		assertEquals("https://example.org/", shadowOf(act).getNextStartedActivity().getDataString());

		// With activity checking on, nothing in Robolectric resolves the dial intent, so the app
		// shows the unsupported-action toast instead.
		shadowOf(app).checkActivities(true);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:+4312345");
		assertEquals(app.getString(R.string.common_device_unsupported_action), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void debugShowsAppInfoWithLogAndSend() throws Exception {
		startShown("start");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		// The unknown action is logged as an error, which the debug dialog then shows as its last
		// error.
		nap(content(), "[{\"action\":\"nonsense\"}]");
		nap(content(), "[{\"action\":\"debug\"}]");
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		String text = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
		assertTrue(text.contains("Package: net.zalsarix.awo"));
		assertTrue(text.contains("LAST ERROR: \nNAP | Thread: ") && text.endsWith("run: unknown action: nonsense"));

		// The neutral button opens the log in a second dialog, whose positive button shares it
		// through a chooser wrapping an intent that carries the log as text.
		info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(info, log);
		assertTrue(((TextView) log.findViewById(android.R.id.message)).getText().toString().contains("unknown action: nonsense"));
		log.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("unknown action: nonsense"));
	}

	@Test
	public void pageAlertAndConfirmOpenDialogsThatAnswerThePage() throws Exception {
		startShown("start");
		WebView page = content();
		final Boolean[] answer = new Boolean[1];
		// The receiver records what the dialog answered the page: true for OK.
		JsResult.ResultReceiver page0 = r -> answer[0] = r.getResult();
		shadowOf(page).getWebChromeClient().onJsAlert(page, "", "Saved", new JsResult(page0));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Saved", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Boolean.TRUE, answer[0]);

		answer[0] = null;
		// onJsConfirm returns true at once, telling the WebView the app will answer; the answer
		// itself comes only on the button click.
		assertTrue(shadowOf(page).getWebChromeClient().onJsConfirm(page, "", "Delete?", new JsResult(page0)));
		assertEquals(null, answer[0]);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Boolean.TRUE, answer[0]);

		// Robolectric's JsResult keeps a cancel to itself.
		JsResult dismissed = new JsResult(page0);
		shadowOf(page).getWebChromeClient().onJsConfirm(page, "", "Delete?", dismissed);
		// Cancelling the dialog must cancel the page's JsResult.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertTrue(shadowOf(dismissed).wasCancelled());
	}

	@Test
	public void backWhileAPageLoadsDropsItsFailure() throws Exception {
		startShown("<p>start</p>");
		for (String controller : new String[] { "content", "thumb" }) {
			// Each answer is held back one second, so back is pressed while the download still
			// runs; both the content controller and the thumb controller are tried.
			pages.put("/" + controller, ok("{\"content\":\"<p>late</p>\",\"godone\":{}}").setHeadersDelay(1, TimeUnit.SECONDS));
			nap(content(), "[{\"action\":\"go\",\"param\":{\"uri\":\"/" + controller + "\",\"controller\":\"" + controller + "\",\"stack\":\"push\"}}]");
			act.onBackPressed();
			idle();
			// The download is let finish before idling again, so its late result reaches the main
			// looper only after the page was left.
			backgroundDone();
			idle();
			assertEquals("<p>start</p>", html(content()));
		}
		// No failure dialog may appear for a page that was already left.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	/** Waits, without running the main looper, until no backend call runs in the background. */
	private static void backgroundDone() throws InterruptedException {
		// The short first sleep gives a just-submitted task time to become active before the count
		// is read.
		Thread.sleep(50);
		while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0)
			Thread.sleep(10);
	}

	@Test
	public void backendSendsOsHeaderAndCookiesAndFailuresShowTheScreensDialog() throws Exception {
		// Starts by hand instead of with startShown, so the start answer can set a cookie.
		app.setCategory("news");
		pages.put("/mobile", ok("{\"navbar\":\"n\",\"menu\":\"m\",\"content\":\"start\",\"godone\":{}}")
				.addHeader("Set-Cookie", "sid=abc123; Path=/"));
		start();
		waitFor(() -> html(view(R.id.leftMenu)) != null);
		nap(view(R.id.actionBar), "[{\"action\":\"dismissSplashShowContent\"}]");
		// The start request carries the X-App-OS header with the value android.
		assertEquals("android", last("/mobile").getHeader("X-App-OS"));

		// An error status in the envelope counts as a failure even with HTTP 200, and shows the
		// no-data message.
		pages.put("/bad", new okhttp3.mockwebserver.MockResponse().setBody("{\"head\":{\"status\":\"error\"},\"body\":{}}"));
		nap(content(), "[{\"action\":\"go\",\"param\":{\"uri\":\"/bad\",\"stack\":\"push\"}}]");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// The cookie set by /mobile is sent back on the later request.
		assertEquals("sid=abc123", last("/bad").getHeader("Cookie"));
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.error_netnodata),
				((TextView) failed.findViewById(android.R.id.message)).getText().toString());
		// The positive button retries: /bad is requested a second time and fails into a new
		// dialog.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> requestCount("/bad") == 2 && ShadowDialog.getLatestDialog() != failed);

		Dialog again = ShadowDialog.getLatestDialog();
		// An HTTP 404 also fails into a showing dialog, after a single request with no retry of
		// its own.
		nap(content(), "[{\"action\":\"go\",\"param\":{\"uri\":\"/missing\",\"stack\":\"push\"}}]");
		waitFor(() -> ShadowDialog.getLatestDialog() != again);
		assertEquals(1, requestCount("/missing"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void destroyRemovesCacheFilesOlderThanFourteenDays() throws Exception {
		startShown("start");
		// createNewFile needs the img_cache folder, so it must already exist once startShown
		// returns.
		File cache = new File(app.getCacheDir(), "img_cache");
		File old = new File(cache, "old");
		File fresh = new File(cache, "fresh");
		assertTrue(old.createNewFile() && fresh.createNewFile());
		// Fifteen days is past the 14-day limit, while the fresh file at 13 days is kept; the L
		// keeps the millisecond arithmetic in long.
		old.setLastModified(System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000);
		fresh.setLastModified(System.currentTimeMillis() - 13L * 24 * 60 * 60 * 1000);
		// Destroying the activity runs the cleanup, which also leaves a .nomedia file in the cache
		// folder.
		controller.pause().stop().destroy();
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		assertTrue(new File(cache, ".nomedia").exists());
	}
}
