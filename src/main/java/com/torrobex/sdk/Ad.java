package com.torrobex.sdk;

import com.ads.util.ViewUtils;

/**
 * Base class of the SDK's ad types.
 */
public abstract class Ad implements IAd {
  protected long loadTimeout = 0;

  /**
   * Whether the caller runs on the main thread, as ViewUtils.isMainThread() tells.
   */
  protected boolean isOnMainThread() {
    return ViewUtils.isMainThread();
  }
}
