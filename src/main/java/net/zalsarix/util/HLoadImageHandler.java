/*
 * Applies the result of an image load to one ImageView on the handler's thread. handleMessage
 * accepts only HLoadImage.HANDLER_MESSAGE_ID messages whose URL matches the constructor's URL.
 * handleImageLoaded then checks the view's tag against that URL, and setImageBitmap shows the
 * bitmap, crossfading it in when the message asked for a fade.
 */
package net.zalsarix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

/**
 * Delivers a loaded bitmap to one ImageView for one URL. Messages with what HANDLER_MESSAGE_ID
 * carry "extra_url", "extra_bitmap" and "fade" in their data bundle.
 */
public class HLoadImageHandler extends Handler {
	private Context ctx;
	private ImageView imageView;
	private String imageUrl;
	private Drawable errorDrawable;
	private boolean fadeInBitmap = false;
	/**
	 * Crossfade duration in milliseconds, passed to TransitionDrawable.startTransition.
	 */
	private static final int fadeInTime = 80;


	public HLoadImageHandler(Context ctx, ImageView imageView, String imageUrl, Drawable errorDrawable) {
		this.ctx = ctx;
		this.imageView = imageView;
		this.imageUrl = imageUrl;
		this.errorDrawable = errorDrawable;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
			case HLoadImage.HANDLER_MESSAGE_ID:
				if(imageView == null
					|| imageUrl == null) {
					return;
				}
				Bundle message = msg.getData();
				// Drops results for any other URL, so a late load for an earlier request does not
				// overwrite this view.
				if(!message.getString("extra_url").equals(imageUrl)) {
					return;
				}

				fadeInBitmap = message.getBoolean("fade");
				handleImageLoaded((Bitmap) message.getParcelable("extra_bitmap"), msg);
				message.clear();
				break;
		}
	}

	/**
	 * Returns true whenever the view's tag still equals imageUrl, even if no bitmap was set. A
	 * null bmp falls back to errorDrawable, which is cast to BitmapDrawable. A null msg disables
	 * the fade.
	 */
	protected boolean handleImageLoaded(Bitmap bmp, Message msg) {
		String tag = (String) imageView.getTag();
		if(imageUrl.equals(tag)) {
			if(bmp == null && errorDrawable != null) {
				bmp = ((BitmapDrawable) errorDrawable).getBitmap();
			}
			if(bmp != null) {
				setImageBitmap(imageView, bmp, msg == null);
			}
			return true;

		}
		return false;
	}


	private void setImageBitmap(ImageView view, Bitmap bitmap, boolean noFade) {
		if(fadeInBitmap && !noFade) {
			Drawable bg = view.getDrawable(); // current drawable of the view
			TransitionDrawable td;
			// With no current drawable, the fade starts from transparent so the TransitionDrawable
			// always has two layers.
			if(bg == null) {
				bg = new ColorDrawable(Color.TRANSPARENT); // transparent placeholder
			}
			td = new TransitionDrawable(new Drawable[] {   // crossfade from the current drawable to the image bitmap
					bg, new BitmapDrawable(ctx.getApplicationContext().getResources(), bitmap)
			});
			view.setImageDrawable(td);
			td.startTransition(fadeInTime);
		} else {
			view.setImageBitmap(bitmap);
		}
	}
}
