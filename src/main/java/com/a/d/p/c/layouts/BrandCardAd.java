/*
 * Adds a brand-card strip under the scrolling card list when the slot has a BRANDCARD asset. It
 * also replaces the base scroll step with one derived from the layout width and speed. buildLayout
 * adds the strip after the base layout is built. onLayoutChanged resizes the strip with the same
 * parameter builders, so it stays matched to cardWidth.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.resource.LayoutConfig.ConfigKey;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.Asset;
import com.ads.sdk.model.asset.AssetType;

public class BrandCardAd extends ScrollingCardAd {
  
  private RelativeLayout brandLayout;
  private CardImageView brandCard;

	public BrandCardAd(Context context, AdType adType, AdSlot adData, AdFactory.AdEventListener listener) {
		super(context, adType, adData, listener);
		
		// Set after the base constructor has run, so this width is in place before any layout
		// params are built from cardWidth.
		cardWidth = sizeProvider.getDimension(ConfigKey.CARD_BD_W);
	}
	
	private RelativeLayout.LayoutParams createBrandLayoutParams() {
		// The strip is one pixel taller than the image, which sits against its bottom edge. 6000
		// is the id the base class gives its card list, so the strip hangs below the list,
		// left-aligned with it.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, scaleToWidth(sizeProvider.getDimension(ConfigKey.CARD_ANIMATION_SWIPE_BRANDCARD_HEIGHT)) + 1);
		params.addRule(RelativeLayout.BELOW, 6000);
		params.addRule(RelativeLayout.ALIGN_LEFT, 6000);

		return params;
	}
	
	private RelativeLayout.LayoutParams createBrandCardParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, scaleToWidth(sizeProvider.getDimension(ConfigKey.CARD_ANIMATION_SWIPE_BRANDCARD_HEIGHT)));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		return params;
	}
	
	@Override
	protected void onLayoutChanged(int width) {
		super.onLayoutChanged(width);
		
		// The strip exists only when the slot has a brand card.
		if (brandLayout != null) {
			brandLayout.setLayoutParams(createBrandLayoutParams());
			brandCard.setLayoutParams(createBrandCardParams());
		}
	}
	
	@Override
	protected void buildLayout(RelativeLayout container) {
		super.buildLayout(container);
		
		if (adData.hasAsset(AssetType.BRANDCARD)) {
			brandLayout = new RelativeLayout(context);
			brandLayout.setLayoutParams(createBrandLayoutParams());
			brandLayout.setBackgroundColor(Color.parseColor("#4d4d4d"));
			
			Asset image = adData.getAsset(AssetType.BRANDCARD);
			
			brandCard = new CardImageView(context, adData.getImageSource(), image.getName(), image.getValue());
			brandCard.setScaleType(ImageView.ScaleType.FIT_CENTER);
			brandCard.setLayoutParams(createBrandCardParams());
			brandCard.setBackgroundColor(Color.parseColor("#4d4d4d"));
			brandCard.setId(10004);
			
			brandCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Brand image clicks go through the list's click handler with no adapter view;
					// that handler then finds this image by its own id 10004.
					BrandCardAd.this.onItemClick(null, view, 0, 0);
				}
			});
			
			loadImage(AssetType.fromName(image.getName()), brandCard);
			
			brandLayout.addView(brandCard);
			container.addView(brandLayout);
		}
	}
	
	@Override
	protected int getScrollStep() {
		// Speed acts as pixels per second on a 720-wide layout, split over 60 ticks a second. At
		// width 720 and speed 220 the step is round(3.67) = 4. At width 100 and speed 60 it rounds
		// to 0.
		int step = Math.round((float) getLayoutWidth() * speed / 720.0F / 60.0F);
		// A zero step would stall the strip, so it becomes one pixel in the direction given by the
		// sign of speed.
		if (step == 0) {
			step = (speed < 0) ? -1 : 1;
		}
		
		return step;
	}

	@Override
	protected float getInterval() {
		// One tick per frame at 60 ticks a second, matching the divisor of 60 in getScrollStep.
		return 16.666668F;
	}
	
	public static class Factory implements AdFactory {

		@Override
		public BaseAdView createAd(Context context, AdType adType, AdSlot adData, AdEventListener listener) {
			return new BrandCardAd(context, adType, adData, listener);
		}
	}
}
