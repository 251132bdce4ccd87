/*
 * Lays a flat list of image entries out as rows, each holding as many 100 dp square thumbnails as
 * fit the screen's width. Each thumbnail loads the image at the backend URI built from the entry's
 * "img_uri". A tap stores the whole list in FrgThumb.thumbList and starts ActGallery at the
 * entry's flat index, which is the list the gallery then pages through.
 */
package net.zalsarix.awo;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.HDevice;
import net.zalsarix.util.HLoadImage;

/**
 * Rows of thumbnails, as many a row as fit the screen's width; a tap opens ActGallery at that
 * image.
 */
public class AdpThumb extends BaseAdapter {
	private static final int THUMB_DP = 100;

	private Context ctx;
	private ArrayList<HashMap<String, String>> data;
	private int columns;
	private int thumbSize;

	public AdpThumb(Context ctx, ArrayList<HashMap<String, String>> data) {
		this.ctx = ctx;
		setData(data);
		calculateGrid();
	}

	public void setData(ArrayList<HashMap<String, String>> data) {
		this.data = data != null ? data : new ArrayList<HashMap<String, String>>();
	}

	public void calculateGrid() {
		int width = HDevice.getScreenSize(HDevice.WIDTH);
		thumbSize = (int) (THUMB_DP * ctx.getResources().getDisplayMetrics().density);
		// There is at least one column even when the screen is narrower than one thumbnail; for
		// example, width 1080 px at density 3 gives thumbSize 300 and 3 columns.
		columns = Math.max(1, width / thumbSize);
	}

	public int getHolderWidth() {
		return columns * thumbSize;
	}

	@Override
	public int getCount() {
		// Ceiling division: 7 entries in 3 columns give 3 rows, the last holding one thumbnail.
		return (data.size() + columns - 1) / columns;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position * columns);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so every row is built anew.
		LinearLayout row = new LinearLayout(ctx);
		row.setLayoutParams(new ViewGroup.LayoutParams(getHolderWidth(), thumbSize));
		for (int i = 0; i < columns; i++) {
			final int num = position * columns + i;
			// The last row stops at the end of the list instead of filling every column.
			if (num >= data.size())
				break;
			ImageView thumb = new ImageView(ctx);
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			row.addView(thumb, new LinearLayout.LayoutParams(thumbSize, thumbSize));
			HLoadImage.load(thumb, App.buildUri(data.get(num).get("img_uri")), thumbSize, thumbSize, true);
			thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FrgThumb.thumbList = data;
					Intent intent = new Intent(ctx, ActGallery.class);
					intent.putExtra("num", num);
					ctx.startActivity(intent);
				}
			});
		}
		return row;
	}
}
