/*
 * Moves the strip one full card width per tick, waiting the display time plus the transition time
 * between ticks. Each card therefore holds still and then jumps to the next. Its card width is
 * replaced after the base constructor.
 */
package com.a.d.p.c.layouts;

import android.content.Context;

import com.ads.sdk.resource.LayoutConfig.ConfigKey;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;

public class WideScrollingCardAd extends ScrollingCardAd {

	public WideScrollingCardAd(Context context, AdType adType, AdSlot adData,
			AdFactory.AdEventListener listener) {
		super(context, adType, adData, listener);

		cardWidth = sizeProvider.getDimension(ConfigKey.CARD_BD_W);
	}
	
	@Override
	protected int getScrollStep() {
		// Read in buildLayout, after the constructor has set cardWidth.
		return cardWidth;
	}

	@Override
	protected float getInterval() {
		// Called from the base constructor after both times are set. The defaults give 3000 + 500
		// = 3500 ms.
		return (float) displayTime + transitionTime;
	}
	
	public static class Factory implements AdFactory {
		@Override
		public BaseAdView createAd(Context context, AdType adType,
				AdSlot adData, AdEventListener listener) {
			return new WideScrollingCardAd(context, adType, adData, listener);
		}
	}
}
