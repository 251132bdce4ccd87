/*
 * Checks the util helpers the app depends on: date and time packing in HTime, placeholder
 * replacement and SHA-1 in Helper, the value types HSettings keeps, file naming and sizes in
 * HFilesystem, and touch handling in a FullDrawerLayout built in code. Each test calls the helpers
 * directly and compares their results with worked values.
 */
package net.zalsarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.zalsarix.awo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The util library's rules that the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void htimePacksDaysAndTimes() {
		// The expected value is local midnight of the date, since the calendar is cleared before
		// the date is set.
		Calendar march5 = Calendar.getInstance();
		march5.clear();
		march5.set(2024, Calendar.MARCH, 5);
		assertEquals(march5.getTimeInMillis(), HTime.ymd2ms(20240305));
		assertEquals(DateFormat.getLongDateFormat(App.getAppContext()).format(march5.getTime()), HTime.ymd2text(20240305));
		// A day of 0 gives "-" instead of a date.
		assertEquals("-", HTime.ymd2text(0));
		assertEquals(20241231, HTime.ms2Ymd(HTime.ymd2ms(20241231)));
		// Adding one day of milliseconds to 20241231 must roll the month and the year over to
		// 20250101.
		assertEquals(20250101, HTime.ms2Ymd(HTime.ymd2ms(20241231) + 24L * 60 * 60 * 1000));
		// 1430 means 14:30, so 14 × 3600000 + 30 × 60000 = 52200000 ms.
		assertEquals(52200000L, HTime.hhmm2ms(1430));
		assertEquals("09:05", HTime.hhmm2Text(905));
		// 3600000 ms is one hour after the epoch, printed as a GMT date with a weekday.
		assertEquals("Thu, 01-Jan-1970 01:00:00 GMT", HTime.ms2gmt(3600000L));
		// s2text takes seconds; the same moment gives the "today" label, a day later gives the
		// "tomorrow" label, and a day earlier matches the plain one-argument form.
		int now = (int) (System.currentTimeMillis() / 1000), day = 24 * 60 * 60;
		assertEquals("today", HTime.s2text(now, "today", "tomorrow"));
		assertEquals("tomorrow", HTime.s2text(now + day, "today", "tomorrow"));
		assertEquals(HTime.s2text(now - day), HTime.s2text(now - day, "today", "tomorrow"));
	}

	@Test
	public void helperReplacesAndHashes() {
		HashMap<String, String> replace = new HashMap<>();
		replace.put("{neg.category}", "news");
		// Every occurrence of a key is replaced, and a null map returns the input unchanged.
		assertEquals("<a data-c='news'>news</a>", Helper.strReplace("<a data-c='{neg.category}'>{neg.category}</a>", replace));
		assertEquals("same", Helper.strReplace("same", null));
		// The hash is the lowercase hex SHA-1 digest of "abc", 40 digits long.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Helper.sha1("abc"));
	}

	@Test
	public void hsettingsStoresTheSupportedTypesAndRemoves() {
		HSettings.put("s", "v");
		HSettings.put("l", 5L);
		HSettings.put("i", 3);
		HSettings.put("b", true);
		HSettings.put("f", 1.5f);
		HSettings.put("n", null);
		// Strings, longs, ints and booleans are kept, while a float and a null leave no entry.
		Map<String, ?> all = HSettings.getAll(false);
		assertEquals("v", all.get("s"));
		assertEquals(5L, all.get("l"));
		assertEquals(3, all.get("i"));
		assertEquals(true, all.get("b"));
		assertTrue(!all.containsKey("f") && !all.containsKey("n"));
		long before = System.currentTimeMillis();
		HSettings.remove("s");
		assertNull(HSettings.get("s"));
		// Removing a key updates lastModified to no earlier than the time taken just before it.
		assertTrue(HSettings.lastModified() >= before);
	}

	@Test
	public void hfilesystemNamesAndSizes() {
		assertEquals("http___127.0.0.1_8080_img_a_b.png", HFilesystem.safeFileName("http://127.0.0.1:8080/img/a_b.png"));
		assertEquals("_hidden.x", HFilesystem.safeFileName(".hidden.x"));
		assertEquals("0 B", HFilesystem.readableFileSize(0));
		// 1536 bytes is 1.5 KB; a whole 3 MiB prints without decimals, and a folder that does not
		// exist counts as 0 bytes.
		assertEquals("1.5 KB", HFilesystem.readableFileSize(1536));
		assertEquals("3 MB", HFilesystem.readableFileSize(3L * 1024 * 1024));
		assertEquals(0, HFilesystem.dirSize(new File("/no/such/dir")));
	}

	@Test
	public void fullDrawerLayoutBuiltInCodeHandlesATouchOverTheMenu() {
		Context ctx = App.getAppContext();
		FullDrawerLayout layout = new FullDrawerLayout(ctx);
		layout.addView(new View(ctx), new DrawerLayout.LayoutParams(1000, 1000));
		// A 200 px left drawer sits over 1000 px content; after opening it, idling for 100 ms and
		// finishing the scroll, a down event at x=10 lies over the open menu.
		layout.addView(new View(ctx), new DrawerLayout.LayoutParams(200, 1000, Gravity.LEFT));
		layout.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
		layout.layout(0, 0, 1000, 1000);
		layout.openDrawer(Gravity.LEFT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		layout.computeScroll();
		// The layout must not intercept that touch, so it reaches the menu's view.
		assertFalse(layout.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0)));
	}
}
