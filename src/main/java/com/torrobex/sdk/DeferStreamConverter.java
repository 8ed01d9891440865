/*
 * Supplies stream placement settings by delegating each call to a PlacementConfig built for the
 * placement at construction. Every getter returns PlacementConfig's value, with fixed fallbacks
 * behind the null checks: an empty key and string, null arrays and request info, serving frequency
 * 7, and serving positions from 2 to 100000.
 */
package com.torrobex.sdk;

import android.content.Context;

import com.ad.stream.PlacementConfig;

public class DeferStreamConverter implements StreamHelper.IStreamPlacementConverter {

  private PlacementConfig placementConfig = null;

  public DeferStreamConverter(Context context, String placementId) {
    // Assigned only here, so the fallback branches below apply only if this field is null.
    placementConfig = new PlacementConfig(context, placementId);
  }

  @Override
  public String createHelperKey() {
    if (placementConfig != null) {
      return placementConfig.createHelperKey();
    }

    return "";
  }

  @Override
  public String[] getAllPlacements() {
    if (placementConfig != null) {
      return placementConfig.getAllPlacements();
    }

    return null;
  }

  @Override
  public RequestInfo getRequestInfo(int position) {
    if (placementConfig != null) {
      return placementConfig.getRequestInfo(position);
    }

    return null;
  }

  @Override
  public int getServingFrequency() {
    if (placementConfig != null) {
      return placementConfig.getServingFrequency();
    }

    // Fallback serving frequency when no config is present.
    return 7;
  }

  @Override
  public int getStreamMaximumServingPosition() {
    if (placementConfig != null) {
      return placementConfig.getStreamMaximumServingPosition();
    }

    // Fallback upper and lower position limits are 100000 and 2.
    return 100000;
  }

  @Override
  public int getStreamMinimumServingPosition() {
    if (placementConfig != null) {
      return placementConfig.getStreamMinimumServingPosition();
    }

    return 2;
  }

  @Override
  public String toString() {
    if (placementConfig != null) {
      return placementConfig.toString();
    }

    return "";
  }

}
