/*
 * Shows YouTube's embed page for the "id" extra in a WebView with JavaScript on, and asks the
 * player to start at once through autoplay=1.
 */
package net.zalsarix.awo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import net.zalsarix.util.Log;

/**
 * Plays the YouTube video with the extra "id" in YouTube's embed page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ActYouTube extends Activity {
	private static final String TAG = "ActYouTube";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String id = getIntent().getStringExtra("id");
		Log.v(TAG, "onCreate, id: " + id);

		WebView player = new WebView(this);
		player.getSettings().setJavaScriptEnabled(true);
		// Without this, media in the page would wait for a user gesture and the autoplay request
		// would not start playback.
		player.getSettings().setMediaPlaybackRequiresUserGesture(false);
		player.setWebChromeClient(new WebChromeClient());
		setContentView(player);
		player.loadUrl("https://www.youtube.com/embed/" + id + "?autoplay=1");
	}
}
