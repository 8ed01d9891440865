/*
 * Builds a full-size WebView inside the given container, wires its client's URL and page-finished
 * events to the two abstract hooks, and starts loading the page while a delayed runnable on
 * mainHandler waits to report a timeout. The ready flag decides between the two outcomes:
 * onPageFinished sets it and cancels the runnable, and the runnable reports only while ready is
 * still false. attachView and detachView are routed through startAd and dismissAd, and destroy
 * cancels the timer before releasing the WebView.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.MediaAsset;

/**
 * A web view ad: the creative's page (the url of its first image asset) is loaded in a WebView that
 * fills the container. The page must finish loading within LOAD_TIMEOUT ms, or the listener hears
 * onAdError. Subclasses hear URL clicks and the end of the load.
 */
public abstract class WebPageAdView extends BaseAdView {

	/**
	 * The delay is in milliseconds, so 5000 gives the page five seconds after loadUrl.
	 */
	protected static final long LOAD_TIMEOUT = 5000;

	protected WebView webView = null;
	/**
	 * Set once, by the first onPageFinished that finds mainHandler present; later finishes, such
	 * as those after redirects, skip onLayoutReady.
	 */
	protected boolean ready = false;

	protected Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (!ready && listener != null) {
				listener.onAdError("timeout");
			}
		}
	};

	public WebPageAdView(Context context, AdType type, AdSlot data, AdFactory.AdEventListener l) {
		super(context, type, data, l);
	}

	/** A URL the page opens; true when the subclass handled it. */
	protected abstract boolean handleUrlClick(WebView view, String url);

	/** The page has loaded. */
	protected abstract void onLayoutReady();

	@Override
	public void attachToLayout(RelativeLayout container) {
		super.attachToLayout(container);

		webView = new WebView(context);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself.
				return handleUrlClick(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!ready && mainHandler != null) {
					mainHandler.removeCallbacks(timeoutRunnable);
					ready = true;
					onLayoutReady();
				}
			}
		});
		container.addView(webView);

		// The cast throws ClassCastException if the IMAGE1 asset has another type; with no asset,
		// nothing loads and no timer is armed, so neither outcome fires.
		MediaAsset page = (MediaAsset) adData.getAsset(AssetType.IMAGE1);
		if (page != null) {
			// The timer is armed before loadUrl so that a page that finishes quickly can still
			// remove it.
			mainHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT);
			webView.loadUrl(page.getUrl());
		}
	}

	@Override
	public int getLayoutWidth() {
		return getBannerWidth();
	}

	@Override
	public int getLayoutHeight() {
		return getBannerHeight();
	}

	@Override
	public View getContentView() {
		return webView;
	}

	/** Attaching runs through startAd, so subclasses hook in there. */
	@Override
	public boolean attachView() {
		return startAd();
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
		// The pending timeout is removed first, so it cannot report after the WebView is gone.
		if (mainHandler != null) {
			mainHandler.removeCallbacks(timeoutRunnable);
		}
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.destroy();
	}
}
