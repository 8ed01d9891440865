/*
 * Requests banner ads for one placement and returns a BannerAD before it is filled. requestAD
 * checks the device flag, AdManager shutdown and guard time, then creates an empty banner and asks
 * the PreloadManager for a slot with a 5000 ms limit. On success, the request is reported and the
 * banner is filled on the main thread through a Handler. On failure, the error code is reported.
 * destory clears the context and handler, so callbacks that arrive later are dropped.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.a.d.engine.AdManager;
import com.a.d.engine.PlayerController;
import com.a.d.engine.PreloadManager;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSlot;
import com.ads.util.ScreenUtil;

public class BannerADHelper {

  private Context context = null;
  private String placementId = null;
  private String helperKey = null;
  private PreloadManager adRequester = null;
  private PlayerController playerController = null;
  /**
   * Set once in the constructor; when false, requestAD always returns null.
   */
  private boolean sdkEnabled = true;
  private BannerAD currentAd = null;
  /**
   * Count of successful fills. Every report sends the value it has at that moment, and only a fill
   * increments it.
   */
  private int servedCount = 0;
  private Handler mainHandler = null;
  /**
   * Session key captured at construction; it builds the preload callback key, while each request
   * reports the manager's current key.
   */
  private String sessionKey = "";


  public BannerADHelper(Context context, String placementId) {
    this.context = context;
    this.placementId = placementId;

    AdManager manager = AdManager.getInstance(this.context);
    adRequester = manager.getPreloadManager();

    playerController = new PlayerController(context);

    sdkEnabled = !ScreenUtil.isUnsupportedDevice();
    servedCount = 0;
    mainHandler = new Handler(this.context.getMainLooper());

    sessionKey = manager.getSessionKey();

    AdInfo info = manager.getAdInfo(this.placementId);
    if (null != info) {
      helperKey = info.getKey();
    }
  }

  /**
   * Clearing context and mainHandler makes the onReady callbacks of pending requests return early.
   * The BannerAD objects already handed out are not destroyed here; only the last one filled is.
   */
  public void destory() {
    context = null;

    if (currentAd != null) {
      currentAd.destroy();
      currentAd = null;
    }

    mainHandler = null;
  }

  /**
   * Returns null when disabled, shut down, in guard time or on any exception. Otherwise it returns
   * an empty banner that updateView fills later.
   */
  public BannerAD requestAD() {
    BannerAD result = null;
    try {
      final long startTime = SystemClock.elapsedRealtime();

      if (!sdkEnabled) {
        return null;
      }

      AdManager manager = AdManager.getInstance(this.context);

      final String sessionKey = manager.getSessionKey();
      final String placementId = this.placementId;
      // A serial number is taken even for requests that then stop at the shutdown or guard-time
      // checks.
      final int serialNo = manager.nextSerialNumber(placementId);
      final String appSession = manager.getAppSessionId();

      if (manager.isShutDown()) {
        return null;
      }

      // During guard time no banner is created, and the request is reported with status 3.
      if (!manager.isInGuardTime(placementId)) {
        // Argument order maps the session key to the banner's adKey, the placement to slotId and
        // helperKey to adSpace.
        result = new BannerAD(context, sessionKey, placementId, helperKey, playerController);
      } else {
        manager.reportRequest(sessionKey, placementId, servedCount, 3,
                startTime, serialNo, appSession);
        return null;
      }
      final BannerAD bannerAd = result;
      // For example, session key "s" and placement "p" give "s_p_1".
      final String callbackKey = this.sessionKey + "_" + placementId + "_1";
      adRequester.loadAd(callbackKey, placementId, 1, new PreloadManager.AdCallback() {
        @Override
        public void onReady(final AdSlot wrapper) {
          if (context == null || mainHandler == null) {
            return;
          }

          AdManager am = AdManager.getInstance(context);
          // Reports status 1, then increments, so the first fill reports 0 and the next reports 1.
          am.reportRequest(sessionKey, placementId, servedCount++, 1, startTime, serialNo, appSession);

          // updateView changes views, so it is posted to the main looper instead of running on the
          // callback's thread.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              try {
                if (null != context && bannerAd != null) {
                  bannerAd.updateView(wrapper);
                  // currentAd moves only after a successful fill, so destory destroys only the
                  // most recently filled banner.
                  currentAd = bannerAd;
                }
              } catch (Exception e) {
                // ignore
              }
            }
          });
        }

        @Override
        public void onFailed(int errorCode) {
          AdManager am = AdManager.getInstance(context);
          // The failure code takes the place of the status value, and servedCount is left
          // unchanged.
          am.reportRequest(sessionKey, placementId, servedCount, errorCode, startTime,
                  serialNo, appSession);
        }
      }, null, 5000L);
    } catch (Exception ex) {
      // Any exception during setup yields null, even if a banner was already created.
      result = null;
    }

    return result;
  }
}
