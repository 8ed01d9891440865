/*
 * Shows a web-page ad on a white container, with a skip button pinned to the top-right corner that
 * calls goBack. While the ad is ready and visible and has playback callbacks, a handler loop ticks
 * each callback every 100 ms. onLayoutReady and startAd start that loop, and dismissAd stops it
 * and pauses the callbacks. Link clicks inside the page are executed only once the ad is ready.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.a.d.engine.AdManager;
import com.ad.stream.event.EventType;
import com.a.d.o.action.LinkAction;
import com.ads.sdk.resource.PortraitLayout;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.action.Action;
import com.ad.stream.model.format.CreativeType;
import com.ads.util.ViewUtils;

import java.util.ArrayList;

public class SkipButtonAdView extends WebPageAdView {

	/**
	 * Field initialisers, such as the null for dimensions, run before this body, so the
	 * assignments made here are the ones that stay.
	 */
	public SkipButtonAdView(Context context, AdType type, AdSlot data, AdFactory.AdEventListener l) {
		super(context, type, data, l);
		dimensions = PortraitLayout.getInstance(context);
		dismissItems = new ArrayList<PlaybackCallback>();
	}
	
	private PortraitLayout dimensions = null;
	
	@Override
	protected boolean handleUrlClick(WebView view, String urlString) {
		boolean handled = false;

		// The timeout is cancelled on any link click, even one that goes unhandled because the ad
		// is not ready yet.
		mainHandler.removeCallbacks(timeoutRunnable);

		if (ready) {
			Action clickAction = adData.getAction("*", EventType.CLICK);
			AdManager manager = AdManager.getInstance(context);
			
			// Only a LinkAction decides whether a landing page opens. With no click action, or
			// with another kind, the URL is executed with that flag false.
			if(clickAction!=null && clickAction instanceof LinkAction) {
				Action.execute(clickAction.isOpenLandingPage(),context, manager.getConfig(), urlString, null);
			} else {
				Action.execute(false, context, manager.getConfig(), urlString, null);
			}
			
			// True reports the click as consumed; when the ad is not ready, false is returned and
			// nothing is executed.
			clickListener.onClick(view);
			handled = true;
		}
		
		return handled;
	}

	@Override
	public void attachToLayout(RelativeLayout container) {
		super.attachToLayout(container);
		container.setBackgroundColor(Color.WHITE);
		
		// dismissInfo is looked up only when a callback exists, but recordDismiss runs either way.
		if(adCallback!=null)
			dismissInfo = adCallback.find(CreativeType.WEBVIEW);
		
		recordDismiss(CreativeType.WEBVIEW);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				dimensions.getDimension(PortraitLayout.LayoutParamKey.G_SKIP_WIDTH),
				dimensions.getDimension(PortraitLayout.LayoutParamKey.G_SKIP_HEIGHT));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		ImageButton skipButton = new ImageButton(context);
		skipButton.setScaleType(ImageView.ScaleType.FIT_XY);
		skipButton.setLayoutParams(params);

		skipButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		skipButton.setBackgroundDrawable(resourceLoader.getDrawable("btn_skip_nm.png"));
		skipButton.setOnTouchListener(ViewUtils.createTouchListener(
				resourceLoader.getDrawable("btn_skip_at.png"),
				resourceLoader.getDrawable("btn_skip_nm.png")));
		
		// The button is added after the superclass views, so it is drawn above them.
		container.addView(skipButton);
	}

	@Override
	protected void onLayoutReady() {
		scheduleOverlayUpdates();
	}

	@Override
	public boolean startAd() {
		boolean started = false;
		
		if(super.startAd()){
			started = true;
			scheduleOverlayUpdates();
		}

		return started;
	}

	@Override
	public boolean dismissAd() {
		boolean dismissed = false;
		
		if(super.dismissAd()){
			dismissed = true;
			
			if(mainHandler!=null) {
				mainHandler.removeCallbacks(overlayUpdater);
				for(PlaybackCallback item:dismissItems)
					item.pause();
			}
		}

		return dismissed;
	}
	
	private void scheduleOverlayUpdates() {
		// All four conditions are required. Removing any pending post first keeps a single update
		// loop running, however often this is called.
		if (ready && visible && mainHandler != null && dismissItems.size()>0) {
			mainHandler.removeCallbacks(overlayUpdater);
			mainHandler.post(overlayUpdater);
		}
	}

	/**
	 * Ticks every callback with progress 0, then reposts itself 100 ms later, about ten ticks a
	 * second, until dismissAd removes it or mainHandler is null.
	 */
	protected Runnable overlayUpdater = new Runnable() {

		@Override
		public void run() {
			for(PlaybackCallback item:dismissItems)
				item.onProgress(0);
			
			if (mainHandler != null) {
				mainHandler.postDelayed(overlayUpdater, 100);
			}
		}
	};
	
	public static class SkipButtonAdViewFactory implements AdFactory {
		
		@Override
		public BaseAdView createAd(Context context, AdType type, AdSlot data,
				AdFactory.AdEventListener l) {
			return new SkipButtonAdView(context, type, data,l);
		}
	}
}
