package com.torrobex.sdk;

/**
 * Listens for ad impression and click events.
 */
public interface ADEventListener {

  /**
   * Fired when ad event impression happened.
   * @param key ad key.
   */
  void onAdImpression(String key);

  /**
   * Fired when ad click event happened.
   * @param key ad key.
   * @param url url.
   */
  void onAdClick(String key, String url);
}
