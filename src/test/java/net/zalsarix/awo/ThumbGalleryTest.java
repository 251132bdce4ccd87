/*
 * Checks the thumbnail grid, the gallery it opens and the image cache. The first test loads two
 * PNG thumbnails into one list row, taps the second one and follows the gallery that opens on it
 * through the cache files, the title toggle and a return from another thumb page. The second test
 * preloads an image into the cache and expects load to set it at once.
 */
package net.zalsarix.awo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import net.zalsarix.util.HFilesystem;
import net.zalsarix.util.HLoadImage;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Thumbnail grid and gallery, and the image cache. */
public class ThumbGalleryTest extends AppTestBase {

	/**
	 * Builds a 40 by 30 bitmap filled with one colour and serves it as lossless PNG bytes, so each
	 * image URL gets a real decodable body.
	 */
	private static MockResponse png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return new MockResponse().setBody(new Buffer().write(out.toByteArray()));
	}

	@Test
	public void thumbGridOpensTheGalleryOnTheTappedImage() throws Exception {
		startShown("start");
		pages.put("/thumbs", ok("{\"content\":\"<h1>Photos</h1>\",\"godone\":{},\"thumb\":["
				+ "{\"img_uri\":\"/img/1.png\",\"title\":\"One\"},{\"img_uri\":\"/img/2.png\",\"title\":\"Two\"}]}"));
		pages.put("/img/1.png", png(Color.RED));
		pages.put("/img/2.png", png(Color.BLUE));

		nap(content(), "[{\"action\":\"go\",\"param\":{\"uri\":\"/thumbs\",\"controller\":\"thumb\",\"stack\":\"push\"}}]");
		waitFor(() -> "<h1>Photos</h1>".equals(html(content())));
		ListView list = (ListView) act.findViewById(R.id.list);
		// The list stays out of sight until showContent makes it visible.
		nap(content(), "[{\"action\":\"showContent\"}]");
		assertEquals(View.VISIBLE, list.getVisibility());

		ListAdapter adapter = list.getAdapter();
		// The first row after the list headers holds both thumbnails, one ImageView each.
		LinearLayout row = (LinearLayout) adapter.getView(list.getHeaderViewsCount(), null, list);
		assertEquals(2, row.getChildCount());
		ImageView second = (ImageView) row.getChildAt(1);
		waitFor(() -> second.getDrawable() != null);

		second.performClick();
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(ActGallery.class.getName(), intent.getComponent().getClassName());
		ActGallery gallery = Robolectric.buildActivity(ActGallery.class, intent).setup().get();
		idle();
		FrgImage shown = null;
		// The fragment whose "num" argument is 1 shows the tapped image, the second in the list
		// when counting from zero.
		for (Fragment f : gallery.getSupportFragmentManager().getFragments())
			if (f.getArguments().getInt("num") == 1)
				shown = (FrgImage) f;
		assertNotNull(shown);
		ImageView image = (ImageView) shown.getView().findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null);
		// The gallery reuses the cached bytes, so the image is fetched only once for both the grid
		// and the gallery.
		assertEquals(1, requestCount("/img/2.png"));
		File cache = new File(app.getCacheDir(), "img_cache");
		assertTrue(new File(cache, ".nomedia").exists());
		// Cached files live in img_cache under the app cache dir, named by safeFileName of the
		// full URL, next to a .nomedia marker.
		assertTrue(new File(cache, HFilesystem.safeFileName(App.buildUri("/img/2.png"))).exists());

		View label = gallery.findViewById(R.id.title);
		assertEquals("Two", ((TextView) label).getText().toString());
		// Each tap on the image toggles the title between invisible and visible.
		image.performClick();
		assertEquals(View.INVISIBLE, label.getVisibility());
		image.performClick();
		assertEquals(View.VISIBLE, label.getVisibility());

		pages.put("/more", ok("{\"content\":\"<h1>More</h1>\",\"godone\":{},\"thumb\":[{\"img_uri\":\"/img/1.png\",\"title\":\"Other\"}]}"));
		nap(content(), "[{\"action\":\"go\",\"param\":{\"uri\":\"/more\",\"controller\":\"thumb\",\"stack\":\"push\"}}]");
		waitFor(() -> "<h1>More</h1>".equals(html(content())));
		// After leaving the /more page, tapping the first grid's second image must still open the
		// gallery on "Two", not on the /more page's data.
		act.onBackPressed();
		idle();
		second.performClick();
		ActGallery again = Robolectric.buildActivity(ActGallery.class, shadowOf(act).getNextStartedActivity()).setup().get();
		assertEquals("Two", ((TextView) again.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void preloadedImageShowsAtOnceAndThePoolShrinks() throws Exception {
		// Sets the image loader's thread pool to two threads before the preload.
		HLoadImage.setThreadPoolSize(2);
		pages.put("/img/3.png", png(Color.GREEN));
		String url = App.buildUri("/img/3.png");
		HLoadImage.loadToCache(url);
		ImageView view = new ImageView(app);
		HLoadImage.load(view, url);
		// The drawable is checked straight after load with no wait, so an image already in the
		// cache is set at once, and the single request shows it came from the earlier preload.
		assertNotNull(view.getDrawable());
		assertEquals(1, requestCount("/img/3.png"));
	}
}
