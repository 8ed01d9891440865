/*
 * Loads one display ad for a placement and shows it inside a host RelativeLayout. start() runs
 * loadAd the first time only. loadAd destroys any earlier DisplayAd, builds an option map from the
 * holder's flags, registers a listener and starts loading with loadTimeout. When onAdLoaded
 * arrives, the ad's view is swapped into the container by showView. release() drops the context
 * and destroys the ad, but the started flag is never reset, so a later start() does nothing.
 */
package com.torrobex.crystalexpress.demo.inline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torrobex.sdk.Ad;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.AdListener;
import com.torrobex.sdk.DisplayAd;

import java.util.HashMap;
import java.util.Map;

public class InlineAdHolder {

  private Context context = null;
  private String placementId = null;
  /**
   * Set on the first start() and never cleared, so each holder loads at most once through start().
   */
  private boolean started = false;
  private DisplayAd displayAd = null;
  /**
   * These flags are read only while loadAd builds the option map, so they must be set before
   * start() to take effect.
   */
  private boolean videoAutoRepeat = true;
  private boolean hideAdIcon = false;
  private boolean silentStart = true;
  private long loadTimeout = 0;
  private RelativeLayout container = null;

  public InlineAdHolder(Activity ctx, String pid, RelativeLayout c) {
    context = ctx;
    placementId = pid;
    container = c;
  }

  /**
   * Takes effect only if called before start(), since the value is copied into the options when
   * the ad is created.
   */
  public void setVideoAutoRepeat(boolean autoRepeat) {
    videoAutoRepeat = autoRepeat;
  }

  public void start() {
    if (!started) {
      started = true;
      loadAd();
    }
  }

  public void release() {
    context = null;
    if (displayAd != null) {
      displayAd.destroy();
      displayAd = null;
    }
  }

  private void showView(final View view) {
    if (view != null) {
      view.setBackgroundColor(Color.WHITE);

      // Changes the container's existing layout params in place, so the container must already
      // have params (set or obtained by attaching it to a parent).
      container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
      container.setGravity(Gravity.CENTER_HORIZONTAL);
      // Clearing first keeps only the newest ad view in the container.
      container.removeAllViews();
      container.addView(view);
    }
  }

  private void loadAd() {
    //  Destroy previous instance
    if (displayAd != null) {
      // The old instance is destroyed here, and the field is then overwritten by the new instance.
      displayAd.destroy();
    }
    //  Create new instance
    Map<String, Object> opt = new HashMap<String, Object>();
    opt.put("VIDEO_AUTO_REPEAT", videoAutoRepeat);
    opt.put("HIDE_AD_ICON", hideAdIcon);
    opt.put("SILENT_START", silentStart);
    displayAd = new DisplayAd(context, placementId, opt);
    displayAd.setAdListener(new AdListener() {
      @Override
      public void onVideoStart(Ad ad) {
      }

      @Override
      public void onVideoProgress(Ad ad, int current, int duration) {
      }

      @Override
      public void onVideoEnd(Ad ad) {
      }

      @Override
      public void onAdMute(Ad ad) {
      }

      @Override
      public void onAdUnmute(Ad ad) {
      }

      @Override
      public void onAdLoaded(final Ad ad) {
        // Reads the field rather than the callback's ad argument, so it uses whichever DisplayAd
        // is current when the callback runs.
        final View view = displayAd.getView();
        if (view != null) {
          showView(view);
        }
      }

      @Override
      public void onAdImpression(Ad ad) {
      }

      @Override
      public void onAdClicked(Ad ad) {
      }

      @Override
      public void onError(Ad ad, AdError error) {
        Log.v("ContentHelper", "Ad onError " + error.getErrorMessage());
      }
    });
    // loadTimeout is 0 unless changed elsewhere, and the shown code never changes it.
    displayAd.loadAd(loadTimeout);
  }

}
