/*
 * Checks the launch sequence against canned portal pages: /mobile fills the navbar, the menu and
 * the content behind a splash, a failed start offers retry or quit, a missing category loads
 * /mobile/category first, and a gonext extra, at launch or in a later intent, leads to the named
 * page. Each test sets pages, starts ActMain and then waits for loads, counts requests or runs nap
 * actions.
 */
package net.zalsarix.awo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import net.zalsarix.util.HSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, category and deep link. */
public class StartTest extends AppTestBase {

	@Test
	public void startFillsNavbarMenuAndContentThenDropsTheSplash() throws Exception {
		app.setCategory("news");
		// The {neg.category} placeholder in the menu must be replaced by the current category,
		// which gives "news" here.
		pages.put("/mobile", ok("{\"navbar\":\"<nav>bar</nav>\",\"menu\":\"<ul data-c='{neg.category}'>\","
				+ "\"content\":\"<p>start</p>\",\"godone\":{\"right\":\"refresh\"}}"));
		start();
		// Right after start the splash still covers the screen; only the dismissSplashShowContent
		// action further down hides it.
		assertEquals(View.VISIBLE, act.findViewById(R.id.splash).getVisibility());

		waitFor(() -> html(view(R.id.leftMenu)) != null);
		assertEquals("<nav>bar</nav>", html(view(R.id.actionBar)));
		assertEquals("<ul data-c='news'>", html(view(R.id.leftMenu)));

		nap(content(), "[{\"action\":\"dismissSplashShowContent\"}]");
		assertEquals("<p>start</p>", html(content()));
		assertEquals(View.GONE, act.findViewById(R.id.splash).getVisibility());
	}

	@Test
	public void failedStartShowsDialogWhoseRetryLoadsMobileAgain() throws Exception {
		// No /mobile page is put in this test, and the test expects the start request to fail into
		// an alert dialog.
		app.setCategory("news");
		start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(1, requestCount("/mobile"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A retry that fails again shows a new dialog, so the test waits for one that is not the
		// first.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals(2, requestCount("/mobile"));

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(act.isFinishing());
	}

	@Test
	public void withoutCategoryTheCategoryPageComesFirstAndItsChoiceIsStored() throws Exception {
		// Without a stored category the category page is loaded instead of /mobile, which must not
		// be requested at all.
		pages.put("/mobile/category", ok("{\"navbar\":\"n\",\"menu\":\"m\",\"content\":\"<p>pick</p>\",\"godone\":{}}"));
		start();
		waitFor(() -> html(view(R.id.leftMenu)) != null);
		assertEquals(0, requestCount("/mobile"));
		nap(content(), "[{\"action\":\"dismissSplashShowContent\"}]");
		assertEquals("<p>pick</p>", html(content()));

		// Choosing a category stores it both in App.category and in the settings, and tells the
		// menu and the content page through javascript: calls that carry the new value.
		nap(content(), "[{\"action\":\"category\",\"param\":{\"category\":\"sport\"}}]");
		assertEquals("sport", App.category);
		assertEquals("sport", HSettings.getString(App.KEY_CATEGORY, ""));
		assertTrue(urls(view(R.id.leftMenu)).contains("javascript:menu.category(\"sport\");"));
		assertTrue(urls(content()).contains("javascript:content.category(\"sport\");"));

		pages.put("/a", ok("{\"content\":\"<p>a</p>\",\"godone\":{}}"));
		nap(content(), "[{\"action\":\"go\",\"param\":{\"uri\":\"/a\",\"stack\":\"push\"}}]");
		waitFor(() -> "<p>a</p>".equals(html(content())));
		// startCategory loads /mobile/category a second time, and back from that page finishes the
		// activity instead of returning to /a.
		act.startCategory();
		waitFor(() -> requestCount("/mobile/category") == 2);
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	@Test
	public void gonextAtLaunchAndLaterLeadsToTheNamedPage() throws Exception {
		app.setCategory("news");
		String go = "[{\"action\":\"go\",\"param\":{\"uri\":\"/page/%s\",\"stack\":\"push\"}}]";
		for (String next : new String[] { "a", "b" }) {
			// For each of a and b, the /mobile answer for that gonext value carries a nap link
			// that pushes /page/a or /page/b.
			pages.put("/mobile?gonext=" + next, ok("{\"navbar\":\"n\",\"menu\":\"m\",\"content\":\"start\","
					+ "\"godone\":{},\"gonext\":\"" + napLink(String.format(go, next)) + "\"}"));
			pages.put("/page/" + next, ok("{\"content\":\"<p>" + next + "</p>\",\"godone\":{}}"));
		}
		Intent intent = new Intent(app, ActMain.class).putExtra("gonext", "a");
		start(intent);
		waitFor(() -> requestCount("/mobile?gonext=a") == 1 && html(view(R.id.leftMenu)) != null);
		nap(view(R.id.actionBar), "[{\"action\":\"dismissSplashShowContent\"}]");
		waitFor(() -> "<p>a</p>".equals(html(content())));

		// The menu's last load is kept so that a fresh load can be detected by identity.
		Object menu = shadowOf(view(R.id.leftMenu)).getLastLoadDataWithBaseURL();
		controller.newIntent(new Intent(app, ActMain.class).putExtra("gonext", "b"));
		idle();
		// A new intent brings the splash back and reloads /mobile with the new gonext value.
		assertEquals(View.VISIBLE, act.findViewById(R.id.splash).getVisibility());
		waitFor(() -> shadowOf(view(R.id.leftMenu)).getLastLoadDataWithBaseURL() != menu);
		assertEquals(1, requestCount("/mobile?gonext=b"));
		nap(view(R.id.actionBar), "[{\"action\":\"dismissSplashShowContent\"}]");
		waitFor(() -> "<p>b</p>".equals(html(content())));
		// Two fragments remain after the second gonext.
		assertEquals(2, act.getSupportFragmentManager().getFragments().size());
	}
}
