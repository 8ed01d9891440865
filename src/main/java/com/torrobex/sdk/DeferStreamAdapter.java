/*
 * Implements the stream adapter on top of a LazyStreamHelper created in the constructor, with the
 * adapter itself as that helper's listener. Each getAD overload forwards to the matching getAd
 * overload with the same arguments, and getStreamHelper hands out the helper held by the
 * LazyStreamHelper. Subclasses still provide the list items and getDefaultMinPosition.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

import com.ad.stream.LazyStreamHelper;

public abstract class DeferStreamAdapter extends CrystalExpressStreamAdapter {

  private LazyStreamHelper deferHelper = null;

  public DeferStreamAdapter(Context context, String placementId) {
    super(context, placementId);
    // Receives this before any subclass constructor body has run, so subclass fields are not yet
    // set when the helper gets the reference.
    deferHelper = new LazyStreamHelper(context, placementId, this);
  }

  @Override
  public View getAD(int position) {
    // deferHelper is set in the constructor, so these methods forward unless it has been set to
    // null; otherwise they return null.
    if (deferHelper != null) {
      return deferHelper.getAd(position);
    }

    return null;
  }

  @Override
  public View getAD(int position, int width) {
    if (deferHelper != null) {
      return deferHelper.getAd(position, width);
    }

    return null;
  }

  @Override
  public View getAD(int position, long timeout) {
    if (deferHelper != null) {
      return deferHelper.getAd(position, timeout);
    }

    return null;
  }

  @Override
  public View getAD(int position, int width, long timeout) {
    if (deferHelper != null) {
      return deferHelper.getAd(position, width, timeout);
    }

    return null;
  }

  @Override
  public View getAD(int position, boolean hasBackground) {
    if (deferHelper != null) {
      return deferHelper.getAd(position, hasBackground);
    }

    return null;
  }

  @Override
  public View getAD(int position, boolean hasBackground, long timeout) {
    if (deferHelper != null) {
      return deferHelper.getAd(position, hasBackground, timeout);
    }

    return null;
  }

  public abstract int getDefaultMinPosition(int adCount);

  @Override
  public StreamHelper getStreamHelper() {
    if (deferHelper != null) {
      // The base class's scroll, pause, resume and view-type calls all go to the helper returned
      // here.
      return deferHelper.getHelper();
    }

    return null;
  }

  @Override
  public void setIsVideoAutoRepeat(boolean autoRepeat) {
    if (deferHelper != null) {
      deferHelper.setVideoAutoRepeat(autoRepeat);
    }
  }
}
