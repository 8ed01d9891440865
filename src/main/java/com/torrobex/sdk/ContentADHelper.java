package com.torrobex.sdk;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ad.stream.ContentPagerController;

/**
 * Forwards ViewPager page events and ad requests to a ContentPagerController. Every call is a
 * no-op when delegate is null.
 */
public class ContentADHelper implements ViewPager.OnPageChangeListener {
  private ContentPagerController delegate = null;

  public ContentADHelper(Context context, String ourPlacementId) {
    delegate = new ContentPagerController(context, ourPlacementId);
  }

  /**
   * Returns the ad view for the given position, or null if none is available.
   * @param position the page position.
   * @return the ad view, or null.
   */
  public synchronized View requestAD(int position) {
    // The requestAD overloads and destroy are synchronized, so a request never overlaps destroy.
    // The other methods are not synchronized.
    View adView = null;
    if (delegate != null) {
      adView = delegate.getView(position);
    }

    return adView;
  }

  /**
   * Returns the ad view for the given position, or null if none is available.
   * @param position the page position.
   * @param width the width passed to the controller.
   * @param hasBackground the background flag passed to the controller.
   * @return the ad view, or null.
   */
  public synchronized View requestAD(int position, int width, boolean hasBackground) {
    View adView = null;
    if (delegate != null) {
      adView = delegate.createView(position, width, hasBackground);
    }

    return adView;
  }

  /**
   * Returns the ad view for the given position, or null if none is available.
   * @param position the page position.
   * @param hasBackground the background flag passed to the controller.
   * @return the ad view, or null.
   */
  public synchronized View requestAD(int position, boolean hasBackground) {
    View adView = null;
    if (delegate != null) {
      adView = delegate.getViewOrDefault(position, hasBackground);
    }

    return adView;
  }

  public void setActive() {
    if (delegate != null) {
      // Activation resets the controller.
      delegate.reset();
    }
  }

  /**
   * delegate is not nulled here, so later calls still reach the destroyed controller.
   */
  public synchronized void destroy() {
    if (delegate != null) {
      delegate.destroyAll();
    }
  }

  public void setIsVideoAutoRepeat(boolean autoRepeat) {
    if (delegate != null) {
      delegate.setVideoAutoRepeat(autoRepeat);
    }
  }

  public void stop() {
    if (delegate != null) {
      // stop pauses the current ad, and start below starts it.
      delegate.pauseCurrent();
    }
  }

  public void start() {
    if (delegate != null) {
      delegate.startCurrent();
    }
  }

  /**
   * These three callbacks take effect only if this object is registered as the pager's page change
   * listener.
   */
  @Override
  public void onPageScrollStateChanged(int state) {
    if (delegate != null) {
      delegate.onPageScrollStateChanged(state);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    if (delegate != null) {
      delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
  }

  @Override
  public void onPageSelected(int position) {
    if (delegate != null) {
      delegate.onPageSelected(position);
    }
  }
}
