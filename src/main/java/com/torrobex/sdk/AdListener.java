package com.torrobex.sdk;

/**
 * Defines the interface for listening to the events in an ad's life cycle.
 *
 */
public interface AdListener {
  /**
   * When an ad has loaded, this method is invoked.
   *
   * @param ad ad.
   */
  void onAdLoaded(Ad ad);

  /**
   * Invoked when the ad makes an impression.
   *
   * @param ad ad.
   */
  void onAdImpression(Ad ad);

  /**
   * Invoked when the ad is clicked.
   *
   * @param ad ad.
   */
  void onAdClicked(Ad ad);

  /**
   * Invoked when the ad starts playing video.
   *
   * @param ad ad.
   */
  void onVideoStart(Ad ad);

  /**
   * Invoked when the ad's video progresses.
   * @param ad ad.
   * @param current progress
   * @param duration total duration
   */
  void onVideoProgress(Ad ad, int current, int duration);

  /**
   * Invoked when the ad's video ends.
   * @param ad ad.
   */
  void onVideoEnd(Ad ad);

  /**
   * Invoked when the ad is muted.
   * @param ad ad.
   */
  void onAdMute(Ad ad);

  /**
   * Invoked when the ad is unmuted.
   * @param ad ad.
   */
  void onAdUnmute(Ad ad);

  /**
   * When an error occurs, this method is invoked.
   *
   * @param ad ad.
   * @param error error.
   */
  void onError(Ad ad, AdError error);
}
