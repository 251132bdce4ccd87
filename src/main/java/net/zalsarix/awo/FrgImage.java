/*
 * Shows one gallery image: the item at the index passed to newInstance, taken from the hosting
 * ActGallery. The view plays a frame animation while loading. onResume looks up the item's
 * "img_uri" and loads it into a square sized to the screen, and onDestroyView recycles the loaded
 * bitmap. Tapping the image asks the activity to animate its text.
 */
package net.zalsarix.awo;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import net.zalsarix.util.HDevice;
import net.zalsarix.util.HLoadImage;

public class FrgImage extends Fragment implements ImageView.OnClickListener {
	public final static String LOG_TAG = "FrgImage";
	protected TextView tvTitle;
	protected TextView tvDesc;
	protected boolean bIsLabelVisible = true;
	
	private int iNum = 0;
	private ImageView ivImage;

	/**
	 * The index goes into the arguments bundle, which Android keeps when it recreates the
	 * fragment.
	 */
	static FrgImage newInstance(int num) {
        FrgImage f = new FrgImage();

        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

		return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the fragment shows item 0.
        iNum = getArguments() != null ? getArguments().getInt("num") : 0;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	@SuppressWarnings("unchecked")
		HashMap<String, String> map = ((ActGallery) getActivity()).getData(iNum);
    	
    	ivImage = (ImageView) this.getView().findViewById(R.id.image);
    	ivImage.setOnClickListener(this);
    	
    	String imgUrl = App.buildUri(map.get("img_uri"));
		
    	// With an empty or absent "img_uri", nothing is loaded.
    	if (map.get("img_uri") != null && map.get("img_uri").length() > 0) {
			int pixels;
			if (HDevice.getScreenSize(HDevice.WIDTH) > HDevice.getScreenSize(HDevice.HEIGHT))
				pixels = HDevice.getScreenSize(HDevice.HEIGHT);
			else
				pixels = HDevice.getScreenSize(HDevice.WIDTH);
			// The side length is the shorter screen dimension minus 100, with a floor of 300. A
			// 1080 by 1920 screen gives 980; a 360 by 640 screen gives 300, since 260 is below the
			// floor.
			pixels -= 100;
			if (pixels < 300)
				pixels = 300;
			
			HLoadImage.load(ivImage,
					imgUrl,
					pixels,
					pixels,
					false);
    	}
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_item, container, false);
        
        final ImageView loading = (ImageView) v.findViewById(R.id.loading);
        loading.setBackgroundResource(R.drawable.loading);
        // Started through post so it runs once the view is attached, when the animation can play.
        loading.post(new Runnable() {
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) loading.getBackground();
				frameAnimation.start();
			}
		});

        return v;
    }
    
    public void onClick(View v) {
    	((ActGallery) getActivity()).animateText();
    }
    
    @Override
	public void onDestroyView() {
		View v = getView();
		if (v != null) {
			ivImage = (ImageView) v.findViewById(R.id.image);
			if (ivImage != null) {
				// The bitmap is recycled as the view goes away, freeing its memory at once rather
				// than waiting for the collector.
				BitmapDrawable bitmapDrawable = (BitmapDrawable) ivImage.getDrawable();
				if (bitmapDrawable != null) {
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if (bitmap != null)
						bitmap.recycle();
				}
				ivImage = null;
				System.gc();
			}
		}
		
    	super.onDestroyView();
    }
}
