/*
 * Plays the URI from the "uri" extra in a full-screen VideoView with the standard media controls,
 * and starts playback only once the player reports it is prepared.
 */
package net.zalsarix.awo;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import net.zalsarix.util.Log;

/**
 * Plays the video at the extra "uri" full screen; back returns to ActMain.
 */
public class ActVideo extends Activity {
	private static final String TAG = "ActVideo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		String uri = getIntent().getStringExtra("uri");
		Log.v(TAG, "onCreate, uri: " + uri);

		final VideoView video = new VideoView(this);
		setContentView(video);
		video.setMediaController(new MediaController(this));
		// The listener is attached before setVideoURI so the prepared callback cannot be missed;
		// start() waits for it so playback begins only on a ready stream.
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				video.start();
			}
		});
		video.setVideoURI(Uri.parse(uri));
	}
}
