/*
 * Places a StreamAdSession inside a RelativeLayout; the session is created with this view as its
 * host. Every method forwards to that session behind a null check, returning 0, null or false when
 * there is none. Since the field is set in the constructor and never cleared, calls made after
 * destroy still reach the released session. Background changes go to the session, except
 * setBackground(Drawable), which is ignored.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.ad.stream.StreamAdSession;

public class ContentView extends RelativeLayout {

  /**
   * The field is assigned only in the constructor and is never set back to null.
   */
  private StreamAdSession renderer = null;

  public ContentView(Context ctx) {
    super(ctx);
    this.renderer = new StreamAdSession(ctx, this);
  }

  /**
   * Releases the session but keeps the reference, so later calls still forward to it.
   */
  public void destroy() {
    if (this.renderer != null) {
      this.renderer.release();
    }
  }

  /**
   * Returns the session's duration, or 0 without a session.
   */
  public int getADID() {
    if (this.renderer == null) {
      return 0;
    } else {
      return this.renderer.getDuration();
    }
  }

  public String getKey() {
    if (this.renderer != null) {
      return this.renderer.getStreamId();
    }

    return null;
  }

  /**
   * Returns the session's start time, which touch() resets.
   */
  public long getLeastUsedTime() {
    if (this.renderer == null) {
      return 0;
    } else {
      return this.renderer.getStartTime();
    }
  }

  public StreamHelper.TransientProperties getProps() {
    if (this.renderer == null) {
      return null;
    } else {
      return this.renderer.getProperties();
    }
  }

  public boolean hasVideoContent() {
    if (this.renderer != null) {
      return this.renderer.isVideoAd();
    }

    return false;
  }

  /**
   * All six arguments go unchanged to renderer.start.
   */
  public void initProperties(String placement,
                             String pageKey,
                             Object adObj,
                             StreamHelper.TransientProperties props,
                             int width,
                             boolean hasBackground) {
    if (this.renderer != null) {
      this.renderer.start(placement, pageKey, adObj, props, width, hasBackground);
    }
  }

  /**
   * Attachable only when the session reports it is ready.
   */
  public boolean isAvailableAttachToWindow() {
    if (this.renderer != null) {
      return this.renderer.isReady();
    }

    return false;
  }

  /**
   * True only when the session matches both the stream id and the position.
   */
  public boolean isMatchPageKey(String streamId, int position) {
    if (this.renderer != null) {
      return this.renderer.matchesPosition(streamId, position);
    }

    return false;
  }

  /**
   * Delegates the check of the top and bottom bounds for the given stream to the session.
   */
  public boolean isVisible(String streamId, int top, int bottom) {
    if (this.renderer != null) {
      return this.renderer.isWithinRange(streamId, top, bottom);
    }

    return false;
  }

  /**
   * Visibility changes are not passed on; only start, stop and reset affect playback.
   */
  public void onHide() {
    // noop
  }

  public void onShow() {
    // noop
  }

  public void reset() {
    if (this.renderer != null) {
      this.renderer.stop();
    }
  }

  /**
   * The drawable is dropped, so setBackground has no effect on this view or its session.
   */
  @Override
  @SuppressWarnings("CheckStyle")
  public void setBackground(Drawable background_) {
    // noop
  }

  @Override
  public void setBackgroundColor(int color) {
    // The color int goes to renderer.setBackgroundColor, and the background is not changed.
    if (this.renderer != null) {
      this.renderer.setBackgroundColor(color);
    }
  }

  @Override
  public void setBackgroundDrawable(Drawable background_) {
    // Unlike setBackground, this older entry point forwards the drawable to the session.
    if (this.renderer != null) {
      this.renderer.setBackgroundDrawable(background_);
    }
  }

  @Override
  public void setBackgroundResource(int resid) {
    // The resource id goes to renderer.setBackgroundResource.
    if (this.renderer != null) {
      this.renderer.setBackgroundResource(resid);
    }
  }

  /**
   * The flag goes to setAutoRepeat.
   */
  public void setIsVideoAutoRepeat(boolean autoRepeat) {
    if (this.renderer != null) {
      this.renderer.setAutoRepeat(autoRepeat);
    }
  }

  /**
   * start plays the renderer. stop and reset both stop it.
   */
  public void start() {
    if (this.renderer != null) {
      this.renderer.play();
    }
  }

  public void stop() {
    if (this.renderer != null) {
      this.renderer.stop();
    }
  }

  /**
   * Resetting the start time changes the value getLeastUsedTime returns next.
   */
  public void touch() {
    if (this.renderer != null) {
      this.renderer.resetStartTime();
    }
  }
}
