/*
 * Gives full-size creative ads a fixed control path. attachToLayout runs the base setup, applies
 * keepsScreenOn to the container and adds the subclass's createAdView result. The layout size
 * comes from getAdWidth and getAdHeight, which subclasses may override. Attaching, detaching and
 * destroying go through startAd, dismissAd and onDestroy, which call the base implementations, so
 * an override of those must call super to reach BaseAdView.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.ui.view.AdImageView;
import com.ads.sdk.ui.view.countdown.CountdownTextView;

/**
 * The base of a full-size ad that plays its own creative view (createAdView) in the container:
 * attaching runs through startAd, detaching through dismissAd and destroy through onDestroy, so
 * subclasses hook in there.
 */
public abstract class PlayableAdView extends BaseAdView {

	/** The creative view's size; unless set, it fills the container. */
	protected int width = RelativeLayout.LayoutParams.MATCH_PARENT;
	protected int height = RelativeLayout.LayoutParams.MATCH_PARENT;
	/**
	 * skipOffset, position and the flags are shared with subclasses and their player callbacks;
	 * this class only declares them.
	 */
	protected int skipOffset = 0;
	protected int position = 0;
	protected boolean started = false;
	protected boolean hidden = false;
	protected boolean interacted = false;
	protected CountdownTextView countdown = null;
	protected CountdownTextView adInfoView = null;

	public PlayableAdView(Context context, AdType type, AdSlot data, AdFactory.AdEventListener l) {
		super(context, type, data, l);
	}

	protected abstract boolean hasCloseButton();

	protected abstract View createAdView();

	protected abstract boolean isSkippable();

	protected abstract boolean keepsScreenOn();

	protected abstract RelativeLayout.LayoutParams createLayoutParams();

	/** height: the part of the ad on screen. */
	protected abstract void updateVisibleRatio(int height);

	protected abstract void onShown();

	protected abstract ImageView getLogoView();

	protected abstract AdImageView getAdInfoView();

	public abstract void onMessage(String msg);

	protected abstract boolean isAutoClosable();

	protected abstract void getVideoSize(int[] wh);

	public abstract View getView();

	@Override
	public void attachToLayout(RelativeLayout container) {
		super.attachToLayout(container);
		container.setKeepScreenOn(keepsScreenOn());
		container.addView(createAdView());
	}

	/**
	 * Defaults to the banner size. getLayoutWidth and getLayoutHeight read these, so an override
	 * changes the layout size too.
	 */
	public int getAdWidth() {
		return getBannerWidth();
	}

	public int getAdHeight() {
		return getBannerHeight();
	}

	@Override
	public int getLayoutWidth() {
		return getAdWidth();
	}

	@Override
	public int getLayoutHeight() {
		return getAdHeight();
	}

	/** The ad's on-screen height changed. */
	public void onSizeChanged(int height) {
	}

	@Override
	public View getContentView() {
		return getView();
	}

	@Override
	public boolean attachView() {
		// onShown runs only when the start succeeded, and the result is returned unchanged.
		if (startAd()) {
			onShown();
			return true;
		}
		return false;
	}

	@Override
	public boolean detachView() {
		return dismissAd();
	}

	public boolean startAd() {
		return super.attachView();
	}

	public boolean dismissAd() {
		return super.detachView();
	}

	@Override
	public void destroy() {
		// Routed through onDestroy so a subclass override of onDestroy sees every destroy;
		// BaseAdView.destroy runs only if that override calls super.onDestroy.
		onDestroy();
	}

	public void onDestroy() {
		super.destroy();
	}
}
