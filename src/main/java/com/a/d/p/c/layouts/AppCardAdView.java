/*
 * Builds an app-promotion card ad on top of CardAdView: a tappable download area is anchored to
 * the bottom of the container and shows the app name and a description of up to two lines, both
 * taken from the ad slot's text assets. Heights come from the LayoutConfig size provider and are
 * picked per AdType. attachToLayout runs the superclass layout first, then adds its own views and
 * reorders them together with the inherited ones. Pause and resume stop and restart the countdown
 * and switch between the content and the end card.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ads.sdk.resource.LayoutConfig;
import com.ads.sdk.resource.LayoutConfig.ConfigKey;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.TextAsset;
import com.ads.util.ViewUtils;

public class AppCardAdView extends CardAdView {
	
	/**
	 * Grey for the description line, set against the black app name.
	 */
	protected static final int SUBTITLE_COLOR = Color.parseColor("#999999");
	
	private RelativeLayout downloadButton = null;
	private LinearLayout textContainer    = null;
	private TextView appNameView          = null;
	private TextView appDescView          = null;

	public AppCardAdView(Context context, AdType type, AdSlot data,
			AdFactory.AdEventListener l) {
		super(context, type, data,l);
	}
	
	/**
	 * VIEW and MULTIOFFER use their own keys. Every other type, SPLASH included, falls to the SO
	 * key, even though default is written first.
	 */
	private int getCardHeight() {
		int height = 0;
		
		switch (adType) {
			default: 
				height = sizeProvider.getDimension(ConfigKey.SO_VIDEO_APPCARD_CARD_HEIGHT);
				break;
			case VIEW:
				height = sizeProvider.getDimension(ConfigKey.FLIP_VIDEO_APPCARD_CARD_HEIGHT);
				break;
			case MULTIOFFER:
				height = sizeProvider.getDimension(ConfigKey.MO_VIDEO_APPCARD_CARD_HEIGHT);
				break;
		}
		
		return height;
	}
	
	@Override
	protected int getBodyHeight() {
		int height = 0;
		
		switch (adType) {
			case SPLASH: 
				height = sizeProvider.getDimension(ConfigKey.SO_VIDEO_APPCARD_BODY_HEIGHT);
				break;
			case VIEW:
				height = sizeProvider.getDimension(ConfigKey.FLIP_VIDEO_APPCARD_BODY_HEIGHT);
				break;
			case MULTIOFFER:
				height = sizeProvider.getDimension(ConfigKey.MO_VIDEO_APPCARD_BODY_HEIGHT);
				break;
		}
		
		return height;
	}
	
	@Override
	protected boolean showsAppInfo() {
		return true;
	}

	@Override
	protected boolean showsDownloadButton() {
		return true;
	}

	@Override
	protected RelativeLayout.LayoutParams createContentLayoutParams() {

		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
		
		int margin = getHorizontalMargin();
		params.leftMargin = params.rightMargin = margin;

		return params;
	}

	@Override
	public void attachToLayout(RelativeLayout container) {
		super.attachToLayout(container);
		
		// The download area spans the banner width and the per-type card height, centred
		// horizontally at the bottom of the container.
		RelativeLayout.LayoutParams downloadButtonParams = 
				new RelativeLayout.LayoutParams(getBannerWidth(),getCardHeight());
		downloadButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		downloadButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		downloadButton = new RelativeLayout(context);
		downloadButton.setLayoutParams(downloadButtonParams);
		downloadButton.setBackgroundDrawable(resourceLoader.getDrawable("splash_btn_download_nm.jpg"));
		downloadButton.setOnClickListener(clickListener);
		
		// The listener returns true for every event, so the view's own click handling never runs
		// from a touch. The click is dispatched by hand on ACTION_UP after the normal drawable is
		// restored, while ACTION_CANCEL only restores the drawable.
		downloadButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						((RelativeLayout)v).setBackgroundDrawable(resourceLoader.getDrawable("splash_btn_download_at.jpg"));
						break;
					case MotionEvent.ACTION_CANCEL:
						((RelativeLayout)v).setBackgroundDrawable(resourceLoader.getDrawable("splash_btn_download_nm.jpg"));
						break;
					case MotionEvent.ACTION_UP:
						((RelativeLayout)v).setBackgroundDrawable(resourceLoader.getDrawable("splash_btn_download_nm.jpg"));
						clickListener.onClick(v);
						break;
				}
				return true;
			}
		});
		
		// app名称与app介绍文字居中 
		RelativeLayout.LayoutParams lP2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lP2.addRule(RelativeLayout.CENTER_VERTICAL);
		lP2.leftMargin = sizeProvider.getDimension(LayoutConfig.ConfigKey.SPLASH_APPCARD_APPNAME_LEFT_MARGIN);
		
		textContainer = new LinearLayout(context);
		textContainer.setOrientation(LinearLayout.VERTICAL);
		textContainer.setLayoutParams(lP2);
		
		// APP名称 
		RelativeLayout.LayoutParams lP3 = new RelativeLayout.LayoutParams(
				sizeProvider.getDimension(ConfigKey.SPLASH_APPCARD_TEXT_AREA_WIDTH),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		lP3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lP3.leftMargin = sizeProvider.getDimension(LayoutConfig.ConfigKey.SPLASH_APPCARD_APPNAME_LEFT_MARGIN);
		
		appNameView = new TextView(context);
		appNameView.setId(101);
		appNameView.setSingleLine(true);
		appNameView.setEllipsize(TextUtils.TruncateAt.END);
		appNameView.setTextColor(Color.BLACK);
		appNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeProvider.getDimension(ConfigKey.SPLASH_APPCARD_APPNAME_TEXT_SIZE));
		appNameView.setLayoutParams(lP3);
		
		// Both assets must be present as TextAsset: a missing asset makes getText throw, and an
		// asset of another class fails the cast.
		TextAsset appNameAsset = (TextAsset) adData.getAsset(AssetType.APP_NAME);
		appNameView.setText(appNameAsset.getText());

		// APP介绍文字 
		appDescView = new TextView(context);
		// The description is capped at two lines with a trailing ellipsis, while the name above it
		// stays on a single line.
		appDescView.setMaxLines(2);
		appDescView.setEllipsize(TextUtils.TruncateAt.END);
		appDescView.setTextColor(SUBTITLE_COLOR);
		appDescView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeProvider.getDimension(ConfigKey.SPLASH_APPCARD_APPDESC_TEXT_SIZE));
		
		TextAsset appDescAsset = (TextAsset) adData.getAsset(AssetType.APP_DESCRIPTION);
		appDescView.setText(appDescAsset.getText());
		
		textContainer.addView(appNameView);
		textContainer.addView(appDescView);

		downloadButton.addView(textContainer);

		// bodyView is assigned before the array below is built, so the new body is the one passed
		// to bringToFront.
		bodyView = createBodyView();

		ViewUtils.bringToFront(container, new View[]{imageView,
									downloadButton, 
									sponsorView, ctaView,
									closeView, infoView, 
									bodyView});
		// Shadows and finishLayout come last, once every view is in the container.
		addShadows(container);
		finishLayout();
	}
	
	/**
	 * After the countdown stops, a finished ad switches to its end card, while an unfinished one
	 * shows its content again and calls onResume.
	 */
	@Override
	protected void onPauseAd() {
		super.onPauseAd();
		
		stopCountdown();

		if (finished)
			showEndCard();
		else {
			showContent();
			onResume();
		}
	}

	/**
	 * Restarts the countdown that onPauseAd stopped and shows the content again.
	 */
	@Override
	protected void onResumeAd() {
		super.onResumeAd();

		startCountdown();
		showContent();
	}

	/**
	 * Builds a new AppCardAdView on each call from the given context, type, slot and listener.
	 */
	public static class AppCardAdViewFactory implements AdFactory {

		@Override
		public BaseAdView createAd(Context context, AdType type, AdSlot data,
				AdFactory.AdEventListener l) {
			
			return new AppCardAdView(context, type, data,l);
		}
		
	}
	
}
