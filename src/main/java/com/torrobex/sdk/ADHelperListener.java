/*
 * Receives a helper's loaded ad data and request info, or a failure code.
 */
package com.torrobex.sdk;

public interface ADHelperListener {
  void onADLoaded(String placementId, Object adData, RequestInfo info);
  void onFailed(Object adData, int errorCode);
}
