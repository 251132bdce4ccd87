/*
 * Pages through the image entries in FrgThumb.thumbList, one FrgImage per index, so that list must
 * be set before this activity starts. The pager's page count and the title label both read that
 * list, and each page change relabels the title from the entry's "title". animateText flips the
 * label between shown and hidden with a fade.
 */
package net.zalsarix.awo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Pager of FrgImage over FrgThumb.thumbList, opened at the extra "num"; the label shows the
 * current entry's title.
 */
public class ActGallery extends FragmentActivity {
	private TextView tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_gallery);

		tvTitle = (TextView) findViewById(R.id.title);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return FrgImage.newInstance(position);
			}

			@Override
			public int getCount() {
				// A null list gives the pager zero pages.
				return FrgThumb.thumbList == null ? 0 : FrgThumb.thumbList.size();
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTitle(position);
			}
		});

		// The "num" extra must be a valid index of the list, since showTitle reads that entry
		// directly; it defaults to 0.
		int num = getIntent().getIntExtra("num", 0);
		pager.setCurrentItem(num);
		// For index 0 the page is already current, so the pager reports no page change and the
		// listener never sets the title; this call covers that case.
		showTitle(num);
	}

	public HashMap<String, String> getData(int num) {
		return FrgThumb.thumbList.get(num);
	}

	private void showTitle(int num) {
		tvTitle.setText(getData(num).get("title"));
	}

	/**
	 * Shows or hides the label with a fade.
	 */
	public void animateText() {
		// The current visibility picks the direction: INVISIBLE or GONE fades in to VISIBLE,
		// VISIBLE fades out to INVISIBLE, and the label keeps its layout space.
		boolean show = tvTitle.getVisibility() != View.VISIBLE;
		tvTitle.startAnimation(AnimationUtils.loadAnimation(this, show ? R.anim.fade_in : R.anim.fade_out));
		tvTitle.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
}
