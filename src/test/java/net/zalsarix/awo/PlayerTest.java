/*
 * Checks that a nap "go" with the video or youtube controller starts the matching player activity
 * and that the player shows the requested media. Each test reads the started Intent from the main
 * activity, builds that player with Robolectric and inspects the first child of its content view.
 */
package net.zalsarix.awo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Video and YouTube players. */
public class PlayerTest extends AppTestBase {

	/**
	 * Shows the start page, runs the nap on its content and returns the next activity that nap
	 * started, or null if it started none.
	 */
	private Intent started(String json) throws Exception {
		startShown("start");
		nap(content(), json);
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void videoPlaysTheUriInActVideo() throws Exception {
		Intent intent = started("[{\"action\":\"go\",\"param\":{\"controller\":\"video\",\"stack\":\"push\",\"uri\":\"http://media.example/a.mp4\"}}]");
		assertEquals(ActVideo.class.getName(), intent.getComponent().getClassName());
		ActVideo player = Robolectric.buildActivity(ActVideo.class, intent).setup().get();
		VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://media.example/a.mp4", shadowOf(video).getVideoURIString());
		// Calls the player's prepared listener by hand, as if the video had loaded, which must
		// start playback.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
	}

	@Test
	public void youtubeShowsTheEmbedPageOfTheId() throws Exception {
		Intent intent = started("[{\"action\":\"go\",\"param\":{\"controller\":\"youtube\",\"stack\":\"push\",\"id\":\"abc123\"}}]");
		assertEquals(ActYouTube.class.getName(), intent.getComponent().getClassName());
		ActYouTube player = Robolectric.buildActivity(ActYouTube.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		// Only the prefix is compared, so the embed URL may carry further text after the id; the
		// embed page also needs JavaScript turned on in the WebView.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.youtube.com/embed/abc123"));
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}
}
