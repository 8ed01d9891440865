package com.torrobex.sdk;

/**
 * Implemented by the app to decide, per URL, whether it handles the loading itself.
 */
public interface AdUrlLoadingListener {
  /**
  * Give a chance to take control when a URL is about to be loaded.
  * @param url The URL that is about to be loaded.
  * @return True to override, False for default behavior;
  * */
  boolean shouldOverrideUrlLoading(String url);
}
