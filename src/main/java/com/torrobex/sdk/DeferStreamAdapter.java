package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

import com.ad.stream.LazyStreamHelper;

/**
 * Gets ad views from a LazyStreamHelper built in the constructor. Each getAD overload passes its
 * arguments through unchanged and returns null without a helper.
 */
public abstract class DeferStreamAdapter extends CrystalExpressStreamAdapter {

  private LazyStreamHelper deferHelper = null;

  public DeferStreamAdapter(Context context, String placementId) {
    super(context, placementId);
    // this is handed over as the ADListener before subclass constructors have run.
    deferHelper = new LazyStreamHelper(context, placementId, this);
  }

  @Override
  public View getAD(int position) {
    if (deferHelper != null) {
      return deferHelper.getAd(position);
    }

    return null;
  }

  @Override
  public View getAD(int position, int scene) {
    if (deferHelper != null) {
      return deferHelper.getAd(position, scene);
    }

    return null;
  }

  @Override
  public View getAD(int position, long cutoff) {
    if (deferHelper != null) {
      return deferHelper.getAd(position, cutoff);
    }

    return null;
  }

  @Override
  public View getAD(int position, int scene, long cutoff) {
    if (deferHelper != null) {
      return deferHelper.getAd(position, scene, cutoff);
    }

    return null;
  }

  @Override
  public View getAD(int position, boolean lookaround) {
    if (deferHelper != null) {
      return deferHelper.getAd(position, lookaround);
    }

    return null;
  }

  @Override
  public View getAD(int position, boolean lookaround, long cutoff) {
    if (deferHelper != null) {
      return deferHelper.getAd(position, lookaround, cutoff);
    }

    return null;
  }

  /**
   * Subclasses give the default minimum position for a given ad count.
   */
  public abstract int getDefaultMinPosition(int adCount);

  @Override
  public StreamHelper getStreamHelper() {
    // Returns the helper owned by the lazy helper, so the base class's list calls all reach it.
    if (deferHelper != null) {
      return deferHelper.getHelper();
    }

    return null;
  }

  @Override
  public void setIsVideoAutoRepeat(boolean load) {
    if (deferHelper != null) {
      deferHelper.setVideoAutoRepeat(load);
    }
  }
}
