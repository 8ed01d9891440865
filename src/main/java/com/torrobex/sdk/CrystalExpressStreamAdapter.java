/*
 * Base list adapter that mixes ad views into an AbsListView and also listens to its scroll events.
 * Nearly every call forwards to the StreamHelper that a subclass returns from getStreamHelper;
 * subclasses also supply the getAD overloads and the video repeat setting. Only clearAddedAd and
 * onRecreate check for a null helper, so the other forwarding methods need a helper to be present.
 * The list's view-type query asks the helper for ad positions and BaseAdapter otherwise.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base class for the SDK's stream adapters.
 *
 */
public abstract class CrystalExpressStreamAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
        StreamHelper.ADListener {
  /**
   * Kept for subclasses; the forwarding methods here do not read these fields.
   */
  protected Context context = null;
  protected String placementId = null;

  @SuppressWarnings("CheckStyle")
  public CrystalExpressStreamAdapter(Context context_, String placementId_) {
    context = context_;
    placementId = placementId_;
  }

  /**
   * Each overload returns an ad view for a list position, optionally with a width, background flag
   * or timeout. The subclass decides which helper call serves it.
   */
  public abstract View getAD(int position);

  public abstract View getAD(int position, long timeout);

  public abstract View getAD(int position, int width);

  public abstract View getAD(int position, boolean hasBackground);

  public abstract View getAD(int position, int width, long timeout);

  public abstract View getAD(int position, boolean hasBackground, long timeout);

  @Override
  public int getItemViewType(int position) {
    // Ad positions take their view type from the helper. Other positions use BaseAdapter's
    // default, which is 0.
    if (isAd(position)) {
      return getStreamHelper().getItemViewType(position);
    } else {
      return super.getItemViewType(position);
    }
  }

  public boolean isAd(View view) {
    return getStreamHelper().isAd(view);
  }

  public boolean isAd(int position) {
    return getStreamHelper().isAd(position);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
                       int visibleItemCount, int totalItemCount) {
    getStreamHelper().onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    getStreamHelper().onScrollStateChanged(view, scrollState);
  }

  public void onPause() {
    getStreamHelper().onPause();
  }

  public void onResume() {
    getStreamHelper().onResume();
  }

  public void setActive() {
    getStreamHelper().setActive();
  }

  /**
   * Every forwarding method calls this again on each use.
   */
  public abstract StreamHelper getStreamHelper();

  public void release() {
    getStreamHelper().release();
  }

  public void reset() {
    getStreamHelper().reset();
  }

  public void clearAddedAd() {
    // A null helper makes this a no-op, unlike the unguarded forwarders above.
    if (getStreamHelper() != null) {
      getStreamHelper().clearAddedAd();
    }
  }

  public void onRecreate() {
    if (getStreamHelper() != null) {
      getStreamHelper().onRecreate();
    }
  }

  /**
   * Intentionally empty in this base class; subclasses may override it.
   */
  public void preroll() {
    //  DO NOTHING
  }

  public List<Integer> getAddedPosition() {
    return getStreamHelper().getAddedPosition();
  }

  public abstract void setIsVideoAutoRepeat(boolean autoRepeat);
}
