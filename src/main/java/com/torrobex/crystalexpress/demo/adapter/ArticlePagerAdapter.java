/*
 * Supplies a ViewPager with article pages built in code, and also serves as the pager's
 * page-change listener. Each page is a scroll view holding a header image, two text blocks, an ad
 * container and a related-news image. instantiateItem builds each page's view tree and
 * InlineAdHolder once per position and caches both in two SparseArrays keyed by position, so later
 * instantiations reuse them. The ad for page 0 starts as soon as it is built, while ads on other
 * pages start from onPageSelected. release tears down the ad holders and the layout cache and
 * drops the context.
 */
package com.torrobex.crystalexpress.demo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrobex.crystalexpress.demo.CEContentActivity;
import com.torrobex.crystalexpress.demo.R;
import com.torrobex.crystalexpress.demo.util.ContentDimens;
import com.torrobex.crystalexpress.demo.inline.InlineAdHolder;

import java.util.List;

public class ArticlePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
	private Context context;
	/**
	 * Only its size is read, through getCount; the pages never show its elements.
	 */
	private List<Object> items = null;
	/**
	 * Page layouts and ad holders are cached by pager position. instantiateItem adds both
	 * together, and destroyItem never removes them, so a page that comes back into range reuses
	 * its views and ad holder.
	 */
	private SparseArray<LinearLayout> layouts;
	private SparseArray<InlineAdHolder> presenters;
	private int currentPosition = 0;
	/**
	 * View ids for each page's ScrollView and ad container; the related image's BELOW rule points
	 * at the ad container's id.
	 */
	final int scrollViewId = 1000;
	final int relatedViewId = 2000;
	private String placementId;
	private boolean videoAutoRepeat = true;
	/**
	 * Optional listener told about page selections; null means no notifications.
	 */
	private CEContentActivity.PageListener pageCallback = null;

	public ArticlePagerAdapter(Context context, List<Object> items, String placementId,
	        boolean videoAutoRepeat) {
		this.context = context;
		this.items = items;
		this.layouts = new SparseArray<LinearLayout>();
		this.presenters = new SparseArray<InlineAdHolder>();
		this.placementId = placementId;
		this.videoAutoRepeat = videoAutoRepeat;
	}

	public LinearLayout getLayout(int pos) {
		return layouts.get(pos);
	}

	/**
	 * Releases each cached ad holder, then drops the presenter map so onPageSelected finds nothing
	 * to start. Then the context is cleared and the layout cache emptied.
	 */
	public void release() {
		this.context = null;

		if (presenters != null) {
			for (int i = 0; i < presenters.size(); i++) {
				InlineAdHolder presenter = presenters.get(presenters.keyAt(i));
				presenter.release();
			}
			presenters = null;
		}

		if (layouts != null) {
			layouts.clear();
		}
	}

	public void setPageCallback(CEContentActivity.PageListener callback) {
		pageCallback = callback;
	}

	/**
	 * Both destroyItem overloads only detach the view; its cached layout and ad holder stay in the
	 * SparseArrays for reuse.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	/**
	 * POSITION_NONE marks every page as changed, so notifyDataSetChanged makes the pager remove
	 * and re-instantiate all pages; the cache lets that reuse existing views.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// A cached page for this position is reused as is; only a cache miss builds a new view
		// tree and ad holder.
		LinearLayout layout = getLayout(position);

		if (layout == null) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.MATCH_PARENT);
			layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.WHITE);
			layout.setLayoutParams(param);

			// The context must be an Activity here and for the ad holder below; any other Context
			// type fails the cast.
			ContentDimens dimensHelper = ContentDimens.getInstance((Activity) context);

			ScrollView scrollView = new ScrollView(context);
			scrollView.setLayoutParams(param);
			scrollView.setId(scrollViewId);

			RelativeLayout rlcontainer = new RelativeLayout(context);
			rlcontainer.setLayoutParams(param);

			RelativeLayout.LayoutParams articleImageParam = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.MATCH_PARENT, dimensHelper
			                .get(ContentDimens.DimenKey.CONTENT_IMAGE_HEIGHT));
			ImageView image = new ImageView(context);
			// Fixed ids 100, 200, 300 and 400 anchor the RelativeLayout BELOW rules, which stack
			// image, top text, bottom text, ad container and related image in that order.
			image.setId(100);
			image.setScaleType(ImageView.ScaleType.MATRIX);
			image.setBackgroundResource(R.drawable.article_1);
			image.setLayoutParams(articleImageParam);

			RelativeLayout.LayoutParams topTextViewParams = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.MATCH_PARENT,
			        RelativeLayout.LayoutParams.WRAP_CONTENT);
			topTextViewParams.addRule(RelativeLayout.BELOW, image.getId());
			topTextViewParams.topMargin = dimensHelper
			        .get(ContentDimens.DimenKey.CONTENT_TEXT_AREA_MARGIN_TOP);
			topTextViewParams.leftMargin = dimensHelper
			        .get(ContentDimens.DimenKey.CONTENT_TEXT_MARGIN_LEFT_RIGHT);
			topTextViewParams.rightMargin = dimensHelper
			        .get(ContentDimens.DimenKey.CONTENT_TEXT_MARGIN_LEFT_RIGHT);

			TextView topTextView = new TextView(context);
			topTextView.setId(200);
			topTextView.setText(R.string.content_text_top);
			topTextView.setTextColor(Color.parseColor("#929292"));
			topTextView.setLayoutParams(topTextViewParams);
			// ContentDimens values are applied as raw pixels, and line spacing adds that pixel
			// amount to each line with a multiplier of 1.0.
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
			        dimensHelper.get(ContentDimens.DimenKey.CONTENT_TEXT_SIZE));
			topTextView.setLineSpacing(
			        (float) dimensHelper.get(ContentDimens.DimenKey.CONTENT_TEXT_LINE_SPACING),
			        (float) 1.0);

			RelativeLayout.LayoutParams bottomTextViewParams = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.MATCH_PARENT,
			        RelativeLayout.LayoutParams.WRAP_CONTENT);
			bottomTextViewParams.addRule(RelativeLayout.BELOW, topTextView.getId());
			bottomTextViewParams.topMargin = dimensHelper
			        .get(ContentDimens.DimenKey.CONTENT_TEXT_AREA_MARGIN_TOP);
			bottomTextViewParams.leftMargin = dimensHelper
			        .get(ContentDimens.DimenKey.CONTENT_TEXT_MARGIN_LEFT_RIGHT);
			bottomTextViewParams.rightMargin = dimensHelper
			        .get(ContentDimens.DimenKey.CONTENT_TEXT_MARGIN_LEFT_RIGHT);

			TextView bottomTextView = new TextView(context);
			bottomTextView.setId(300);
			bottomTextView.setLineSpacing(
			        (float) dimensHelper.get(ContentDimens.DimenKey.CONTENT_TEXT_LINE_SPACING),
			        (float) 1.0);
			bottomTextView.setTextColor(Color.parseColor("#929292"));
			bottomTextView.setText(R.string.content_text_bottom);
			bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
			        dimensHelper.get(ContentDimens.DimenKey.CONTENT_TEXT_SIZE));
			bottomTextView.setLayoutParams(bottomTextViewParams);

			RelativeLayout.LayoutParams relatedViewParams = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.MATCH_PARENT,
			        RelativeLayout.LayoutParams.WRAP_CONTENT);
			relatedViewParams.addRule(RelativeLayout.BELOW, bottomTextView.getId());

			// Empty container below the bottom text, handed to the InlineAdHolder as its view;
			// WRAP_CONTENT lets its height follow what is placed in it.
			RelativeLayout relatedView = new RelativeLayout(context);
			relatedView.setLayoutParams(relatedViewParams);
			relatedView.setId(relatedViewId);

			RelativeLayout.LayoutParams relatedImageParam = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.MATCH_PARENT, dimensHelper
			                .get(ContentDimens.DimenKey.CONTENT_RELATIVE_IMAGE_HEIGHT));
			relatedImageParam.addRule(RelativeLayout.BELOW, relatedView.getId());

			ImageView relatedImage = new ImageView(context);
			relatedImage.setId(400);
			relatedImage.setScaleType(ImageView.ScaleType.MATRIX);
			relatedImage.setBackgroundResource(R.drawable.news_related_2);
			relatedImage.setLayoutParams(relatedImageParam);

			rlcontainer.addView(image);
			rlcontainer.addView(topTextView);
			rlcontainer.addView(bottomTextView);
			rlcontainer.addView(relatedView);
			rlcontainer.addView(relatedImage);

			scrollView.addView(rlcontainer);
			layout.addView(scrollView);

			// One ad holder per page, bound to that page's ad container and given the adapter's
			// placement id and video repeat setting.
			InlineAdHolder presenter = new InlineAdHolder((Activity) context, placementId,
			        relatedView);
			presenter.setVideoAutoRepeat(videoAutoRepeat);

			// The first page's ad starts at creation; ads on other pages wait for onPageSelected.
			if (position == 0) {
				presenter.start();
			}

			// Caching both under the same position is what lets onPageSelected find this page's ad
			// holder.
			presenters.put(position, presenter);
			layouts.put(position, layout);
		}
		((ViewPager) container).addView(layout);

		return layout;
	}

	/**
	 * The key object for a page is the layout itself, as returned by instantiateItem.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (pageCallback != null) {
			pageCallback.onPageSelected(state);
		}

	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	/**
	 * Records the position and starts that page's ad holder if the page has been built and release
	 * has not run; the listener is told afterwards.
	 */
	@Override
	public void onPageSelected(int position) {
		currentPosition = position;

		if (presenters != null) {
			InlineAdHolder presenter = presenters.get(currentPosition);
			if (presenter != null) {
				presenter.start();
			}
		}

		if (pageCallback != null) {
			pageCallback.onPageSelected(position);
		}

	}

	/**
	 * Returning null means the pager keeps no adapter state across saves.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

}
