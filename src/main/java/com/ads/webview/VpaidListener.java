package com.ads.webview;

/**
 * What the VPAID creative in a VpaidPlayer's web view tells its ad view.
 */
public interface VpaidListener {

	void onScriptLoaded();

	void onDurationChanged(int durationMs);

	void onEventsReported(String events);

	void onAdClickThru(String url, String id, boolean isPopup);

	void onVideoStart();

	void onWatchedChanged(int watchedMs);

	void onStopped();

	void onPlaying();

	void onPaused();

	void onImpression();

	void onFirstQuartile();

	void onMidpoint();

	void onThirdQuartile();

	void onCompleted();

	void onAdExpanded();

	void onRenderError();
}
