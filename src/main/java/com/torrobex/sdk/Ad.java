package com.torrobex.sdk;

import com.ads.util.ViewUtils;

/**
 * Base class of the SDK's ad types.
 */
public abstract class Ad implements IAd {
  protected long lastLoadTime = 0;

  /**
   * A load is allowed only while ViewUtils.isMainThread() returns true.
   */
  protected boolean isLoadable() {
    return ViewUtils.isMainThread();
  }
}
