/*
 * Shows one banner ad slot in a RelativeLayout and reports its tracking events. updateView takes
 * an AdSlot, creates a format-specific BaseAdView through AdPlayerFactory, and wires that view's
 * callbacks to sendEvent. sendEvent builds an AdRequest for AdManager.trackEvent from the slot,
 * the view state and whether the event type is new for this banner. The lifecycle methods (onShow,
 * onHide, onStart, onStop) act only while context, slot and view are all present. destroy tears
 * the view down and clears the context, which turns those methods and sendEvent into no-ops.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.widget.RelativeLayout;

import com.ads.sdk.resource.LayoutConfig;
import com.a.d.engine.AdManager;
import com.a.d.engine.AdRequest;
import com.a.d.engine.PlayerController;
import com.ad.stream.event.EventType;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ad.stream.model.format.CreativeType;
import com.ad.stream.model.option.AdOption;
import com.adsdk.core.config.dismiss.DismissSettingProvider;
import com.adsdk.core.config.dismiss.DismissRecord;
import com.a.d.p.c.layouts.AdFactory;
import com.a.d.p.c.layouts.AdPlayerFactory;
import com.a.d.p.c.layouts.BaseAdView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Also serves as the dismiss-setting source for its ad view, through setAdCallback(this) in
 * updateView.
 */
public class BannerAD extends RelativeLayout implements DismissSettingProvider {

  public interface BannerAdListener {
    void onADReady();
  }

  private Context context = null;
  private AdSlot adModel = null;
  private String slotId = null;
  private String viewTimestamp = null;
  private String adKey = null;
  private String adSpace = null;
  private BaseAdView adView = null;
  private BannerAdListener listener = null;
  private LayoutConfig adEngine = null;
  private PlayerController playerController = null;
  /**
   * Event types already sent; updateView does not clear it, so an event sent for an earlier slot
   * counts as a repeat for the next one.
   */
  private Set<EventType> trackedEvents = new HashSet<>();

  public BannerAD(Context context_, String adKey_, String slotId_, String adSpace_,
                  PlayerController playerController_) {
    super(context_);
    context = context_;
    playerController = playerController_;
    adKey = adKey_;
    slotId = slotId_;
    adSpace = adSpace_;

    // Only the layout config and background are set up here; nothing is shown until updateView
    // supplies a slot.
    initEngine();
  }

  /**
   * The view's dismiss setting is the slot's dismiss time, whatever the creative type; -1 when the
   * slot has none.
   */
  @Override
  public DismissRecord find(CreativeType creativeType) {
    DismissRecord record = new DismissRecord();
    record.action = AdSlot.Action.DISMISS;
    if (adModel != null && adModel.hasOption(AdOption.DISMISS_TIME)) {
      // A slot without DISMISS_TIME leaves value at DismissRecord's default.
      record.value = (long) adModel.getOption(AdOption.DISMISS_TIME);
    }
    return record;
  }

  private void initEngine() {
    adEngine = LayoutConfig.getInstance(context);

    // A color value of 0 is fully transparent, so only the ad view draws.
    this.setBackgroundColor(0);
  }

  private boolean sendEvent(EventType eventType) {
    return sendEvent(eventType, null, null);
  }

  /**
   * Reports one event through AdManager and returns builder.shouldTrack, meaning whether this call
   * counts as tracked. Returns false without reporting if destroy has cleared the context or no
   * slot has been set.
   */
  private boolean sendEvent(EventType eventType, List<String> eventUrls, String adKey_) {
    boolean triggered = false;
    if (context != null && adModel != null) {
      boolean first = false;
      if (!trackedEvents.contains(eventType)) {
        first = true;
      }
      if (first) {
        // The type is recorded before the request is sent, so any later call with the same type
        // gets firstTime false.
        trackedEvents.add(eventType);
      }
      AdRequest.AdRequestBuilder builder = new AdRequest.AdRequestBuilder();
      builder.adSlot = adModel;
      builder.requestType = 1;
      builder.placementId = slotId;

      boolean isRendererReady = false;
      if (null != adView) {
        // Before the view exists the renderer counts as not ready, and position and layoutMode
        // fall back to -1.
        isRendererReady = adView.isRendererReady();
      }
      builder.rendererReady = isRendererReady;

      builder.vendor = "*";
      builder.token = adKey;
      builder.firstTime = first;
      // A repeat event counts only when the slot reports it tracked. For example, a second
      // IMPRESSION needs adModel.isRepeatable(IMPRESSION).
      builder.shouldTrack = first || adModel.isRepeatable(eventType);
      builder.eventType = eventType;
      builder.urls = eventUrls;
      builder.position = null == adView ? -1 : adView.getPosition();
      builder.layoutMode = null == adView ? -1 : adView.getDuration();
      builder.extraInfo = adModel.getExtraInfo();
      // The pending-event key is "*" followed by the event type's string form.
      builder.pendingEvent = null == adView ? null : adView.pollEvent("*" + eventType);
      builder.extra = adKey_;

      AdManager adManager = AdManager.getInstance(context);
      // viewTimestamp comes from the latest updateView, so events from different slots on the same
      // banner carry different timestamps.
      adManager.trackEvent(viewTimestamp, builder);
      triggered = builder.shouldTrack;
    }

    return triggered;
  }

  @SuppressWarnings("CheckStyle")
  private void onVideoStarted() {
    // noop
  }

  @SuppressWarnings("CheckStyle")
  private void onVideoStopped() {
    // noop
  }

  private void reportClick() {
    // A click sends two separate events: CLICK_TRACKING first, then CLICK. Each is checked for
    // first use on its own.
    sendEvent(EventType.CLICK_TRACKING);
    sendEvent(EventType.CLICK);
  }

  public void destroy() {
    if (null != adView) {
      // The view is detached before being destroyed.
      adView.detachView();
      adView.destroy();
    }

    if (null != context) {
      try {
        // Any failure while removing child views is swallowed so teardown can still clear the
        // context.
        this.removeAllViews();
      } catch (Exception e) {
        // ignore
      }
      // With the context cleared, sendEvent and every lifecycle method below stop acting.
      context = null;
    }
  }

  public boolean isAvailableAttachToWindow() {
    boolean attachable = false;
    if (context != null && adModel != null && adView != null) {
      // True only when the ad view reports it is cached; false before updateView or after destroy.
      attachable = adView.isCached();
    }

    return attachable;
  }

  public void onHide() {
    if (context != null && adModel != null && adView != null) {
      adView.markHidden();
    }
  }

  public void onShow() {
    if (context != null && adModel != null && adView != null) {
      adView.markShown();
    }
  }

  public void onStart() {
    if (context != null && adModel != null && adView != null) {
      adView.attachView();
      adView.resumeRender();
    }
  }

  public void onStop() {
    if (context != null && adModel != null && adView != null) {
      adView.detachView();
    }
  }

  public void setAdListener(BannerAdListener listener_) {
    listener = listener_;

    // If a slot is already loaded, the new listener is told at once. Otherwise it is told at the
    // end of updateView.
    if (adModel != null && listener != null) {
      listener.onADReady();
    }
  }

  /**
   * Replaces the slot, timestamp and ad view each time it is called. The listener's onADReady
   * fires even if the factory returned no view.
   */
  public void updateView(AdSlot wrapper) {
    adModel = wrapper;
    // Current time in milliseconds as a string, used to tag every event of this slot.
    viewTimestamp = String.valueOf(System.currentTimeMillis());
    this.removeAllViews();

    adView = AdPlayerFactory.forFormat(adModel.getFormat()).createAd(context, AdType.BANNER, adModel,
        new AdFactory.AdEventListener() {
      @Override
      public void onImpression(String adKey) {
        // Callbacks that pass an ad key overwrite the banner's adKey before reporting, so later
        // events carry that key as the request token.
        BannerAD.this.adKey = adKey;
        sendEvent(EventType.IMPRESSION);
      }

      @Override
      public void onClick(String adKey) {
        BannerAD.this.adKey = adKey;
        reportClick();
      }

      @Override
      public void onVastVideoStart() {
        sendEvent(EventType.START);
      }

      @Override
      public void onVastVideoProgress(List<String> triggeredUrls) {
        // Only progress events pass URLs; the others send null for both URLs and extra.
        sendEvent(EventType.PROGRESS, triggeredUrls, null);
      }

      @Override
      public void onVastVideoFirstQuartile() {
        sendEvent(EventType.FIRST_QUARTILE);
      }

      @Override
      public void onVastVideoMidpoint() {
        sendEvent(EventType.MIDPOINT);
      }

      @Override
      public void onVastVideoThirdQuartile() {
        sendEvent(EventType.THIRD_QUARTILE);
      }

      @Override
      public void onVastVideoComplete() {
        sendEvent(EventType.COMPLETE);
      }

      public void onVastVideoSkip() {
        sendEvent(EventType.SKIP);
      }

      @Override
      public void onReplay(String adKey) {
        BannerAD.this.adKey = adKey;
        sendEvent(EventType.REPLAY);
      }

      @Override
      public void onVastRewind() {
        sendEvent(EventType.REWIND);
      }

      @Override
      public void onMute(String adKey) {
        BannerAD.this.adKey = adKey;
        sendEvent(EventType.MUTE);
      }

      @Override
      public void onUnmute(String adKey) {
        BannerAD.this.adKey = adKey;
        sendEvent(EventType.UNMUTE);
      }

      @Override
      public void onVastVideoPause() {
        sendEvent(EventType.PAUSE);
      }

      @Override
      public void onVastVideoResume() {
        sendEvent(EventType.RESUME);
      }

      @Override
      public void onAdError(String adKey) {
        // The error's ad key goes in builder.extra and does not replace the banner's adKey.
        sendEvent(EventType.AD_ERROR, null, adKey);
      }


      @Override
      public void onStart() {
        BannerAD.this.onVideoStarted();
      }

      @Override
      public void onHide() {
        // noop
      }

      @Override
      public void onShow() {
        // noop
      }

      @Override
      public void onStop() {
        BannerAD.this.onVideoStopped();
      }

      @Override
      public void onDismiss() {
        // noop
      }

      @Override
      public void onRenderError() {
        // noop
      }

      @Override
      public void onVideoStart() {
        // noop
      }

      @Override
      public void onVideoEnd() {
        // noop
      }

      @Override
      public void onVideoProgress(int currentTime, int totalTime) {
        // noop
      }
    });



    if (adView != null) {
      adView.setPlayerController(playerController);
      adView.setPlacementId(slotId);
      adView.setSourceTag(adSpace);
      adView.setAdUnitId(adKey);
      adView.setAdCallback(this);
      // Setup order: controller, identifiers, then attaching to this layout, then sizing from the
      // view's reported width and height.
      adView.attachToLayout(this);

      // The banner takes exactly the size the ad view reports, replacing any layout params set by
      // the caller.
      LayoutParams lp = new LayoutParams(adView.getLayoutWidth(), adView.getLayoutHeight());
      this.setLayoutParams(lp);
      adView.relayoutViews();
    }

    this.invalidate();

    if (listener != null) {
      listener.onADReady();
    }
  }

}
