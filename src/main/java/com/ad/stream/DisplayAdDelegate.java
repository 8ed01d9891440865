/*
 * Drives one stream ad placement from request to teardown on top of AdBase. init binds the
 * context, tracker, main-thread handler and container. loadAd runs its checks, then fetches a slot
 * from the preload manager either inline or through a callback, and loadView turns the stored slot
 * into a layout inside the container. Each outcome goes both to reportRequest as a code and to the
 * app listener as onAdLoaded or onError. Layout events return through an anonymous listener that
 * feeds AdBase tracking first and the app listener second. The listener must be set before loadAd.
 */
package com.ad.stream;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;

import com.a.d.engine.AdManager;
import com.a.d.engine.PreloadManager;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.util.DeviceUtil;
import com.a.d.p.c.layouts.AdFactory;
import com.a.d.p.c.layouts.AdPlayerFactory;
import com.ads.util.AdLogger;
import com.ads.util.FileStorage;
import com.ads.util.ViewUtils;
import com.torrobex.sdk.__AdListener;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class DisplayAdDelegate extends AdBase {
   /**
    * The app listener; while it is null, loadAd records report 14 and nothing reaches the app.
    */
   private __AdListener listener;
   /**
    * Gates onVideoStart, onVideoProgress and onVideoEnd in loadView's listener; the VAST tracking
    * callbacks do not check it.
    */
   private boolean videoListenerAttached;
   private boolean isVideoAutoRepeat;
   private int width;
   /**
    * Created in init on the stored context's main looper and never cleared afterwards, so async
    * load results and off-thread play or stop calls always have a target.
    */
   private Handler mainHandler;
   /**
    * Handed to applyOptions on every loadView, exactly as the constructor received it.
    */
   private Map<String, Object> extraParams;
   /** The view the app is given; each layout is built into it. */
   private RelativeLayout container;

   /**
    * Fields get their defaults before init runs, so the values init assigns to mainHandler and
    * extraParams are the ones that stay.
    */
   public DisplayAdDelegate(Context context, String placementId, Map<String, Object> extraParams) {
      this.listener = null;
      this.videoListenerAttached = false;
      // Auto-repeat is on by default. It is applied on each loadView, and at once by
      // setVideoAutoRepeat when a layout exists.
      this.isVideoAutoRepeat = true;
      // Integer.MIN_VALUE stays until setWidth or resize stores a caller width. loadView forwards
      // whatever value is held to the layout unchanged.
      this.width = Integer.MIN_VALUE;
      this.mainHandler = null;
      this.extraParams = null;
      // init dereferences the context for the application context and main looper, so a null
      // context makes construction throw.
      this.init(context, placementId, extraParams);
   }

   /**
    * Builds a fresh layout for the current adPackage. Returns false when context is null or
    * anything throws. rendered ends true only when the layout produced a view.
    */
   private boolean loadView() {
      boolean ret = false;

      try {
         AdLogger.verbose("DISPLAY_AD", this + "loadView", new Object[0]);
         // The previous layout is emptied before adView is replaced.
         if(this.adView != null && this.container != null) {
            // Only the container's children are removed; the old layout object is simply replaced
            // by the assignment below.
            RelativeLayout ex = this.container;
            ex.removeAllViews();
         }

         // context is null only after destroy; a destroyed ad builds nothing.
         if(this.context == null) {
            ret = false;
            return ret;
         }

         // rendered is cleared before building, so a throw anywhere below leaves it false.
         this.rendered = false;
         // The creative type of the package selects the player. The anonymous listener below
         // forwards layout events to the base-class trackers and to the app listener.
         this.adView = AdPlayerFactory.forFormat(this.adPackage.getFormat()).createAd(this.context, AdType.STREAM, this.adPackage, new AdFactory.AdEventListener() {
            // Layout start and stop map to AdBase onPrepare and onRelease; only failures in the
            // start path are logged.
            public void onStart() {
               try {
                  AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + "onStart", new Object[0]);
                  DisplayAdDelegate.this.onPrepare();
               } catch (Exception e) {
                  AdLogger.error(e);
               }

            }

            public void onStop() {
               try {
                  AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + "onStop", new Object[0]);
                  DisplayAdDelegate.this.onRelease();
               } catch (Exception e) {
                  // Exceptions from tracking or the app listener are swallowed here and in the
                  // callbacks below, so they never propagate into the layout.
                  ;
               }

            }

            // Hide, show and dismiss events from the layout are ignored.
            public void onHide() {
            }

            public void onShow() {
            }

            public void onDismiss() {
            }

            public void onClick(String clickUrl) {
               try {
                  AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + "onClick", new Object[0]);
                  // The app listener hears of a click only when onClick returns true; the
                  // impression, mute and unmute callbacks follow the same rule.
                  if(DisplayAdDelegate.this.onClick(clickUrl) && DisplayAdDelegate.this.listener != null) {
                     DisplayAdDelegate.this.listener.onAdClicked();
                  }
               } catch (Exception e) {
                  ;
               }

            }

            public void onImpression(String impressionUrl) {
               try {
                  AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + "onImpression", new Object[0]);
                  if(DisplayAdDelegate.this.onImpression(impressionUrl) && DisplayAdDelegate.this.listener != null) {
                     DisplayAdDelegate.this.listener.onAdImpression();
                  }
               } catch (Exception e) {
                  ;
               }

            }

            public void onVideoStart() {
               // Video callbacks are dropped unless checkVideoListener set the flag.
               if(DisplayAdDelegate.this.videoListenerAttached) {
                  try {
                     AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + "onVideoStart", new Object[0]);
                     if(DisplayAdDelegate.this.listener != null) {
                        DisplayAdDelegate.this.listener.onVideoStart();
                     }
                  } catch (Exception e) {
                     ;
                  }
               }

            }

            // curr and total are passed through exactly as the layout gives them, without logging.
            public void onVideoProgress(int curr, int total) {
               if(DisplayAdDelegate.this.videoListenerAttached) {
                  try {
                     if(DisplayAdDelegate.this.listener != null) {
                        DisplayAdDelegate.this.listener.onVideoProgress(curr, total);
                     }
                  } catch (Exception e) {
                     ;
                  }
               }

            }

            public void onVideoEnd() {
               if(DisplayAdDelegate.this.videoListenerAttached) {
                  try {
                     AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + "onVideoEnd", new Object[0]);
                     if(DisplayAdDelegate.this.listener != null) {
                        DisplayAdDelegate.this.listener.onVideoEnd();
                     }
                  } catch (Exception e) {
                     ;
                  }
               }

            }

            // Layout errors go to AdBase onError; this callback makes no direct app listener call.
            public void onAdError(String msg) {
               try {
                  DisplayAdDelegate.this.onError(msg);
               } catch (Exception e) {
                  AdLogger.error(e);
               }

            }

            // The VAST callbacks from here on feed AdBase tracking and make no direct app listener
            // call.
            public void onVastVideoStart() {
               try {
                  DisplayAdDelegate.this.onStart();
               } catch (Exception e) {
                  ;
               }

            }

            public void onVastVideoFirstQuartile() {
               try {
                  DisplayAdDelegate.this.onFirstQuartile();
               } catch (Exception e) {
                  ;
               }

            }

            public void onVastVideoMidpoint() {
               try {
                  DisplayAdDelegate.this.onMidpoint();
               } catch (Exception e) {
                  ;
               }

            }

            public void onVastVideoThirdQuartile() {
               try {
                  DisplayAdDelegate.this.onThirdQuartile();
               } catch (Exception e) {
                  ;
               }

            }

            public void onVastVideoComplete() {
               try {
                  DisplayAdDelegate.this.onComplete();
               } catch (Exception e) {
                  ;
               }

            }

            public void onVastRewind() {
               try {
                  DisplayAdDelegate.this.onRewind();
               } catch (Exception e) {
                  ;
               }

            }

            // The progress URL list goes to onProgress exactly as the layout built it.
            public void onVastVideoProgress(List<String> urls) {
               try {
                  DisplayAdDelegate.this.onProgress(urls);
               } catch (Exception e) {
                  ;
               }

            }

            public void onVastVideoPause() {
               try {
                  DisplayAdDelegate.this.onPause();
               } catch (Exception e) {
                  ;
               }

            }

            public void onVastVideoResume() {
               try {
                  DisplayAdDelegate.this.onResume();
               } catch (Exception e) {
                  ;
               }

            }

            public void onMute(String url) {
               try {
                  AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + "onMute", new Object[0]);
                  if(DisplayAdDelegate.this.onMute(url) && DisplayAdDelegate.this.listener != null) {
                     DisplayAdDelegate.this.listener.onAdMute();
                  }
               } catch (Exception e) {
                  ;
               }

            }

            public void onUnmute(String url) {
               try {
                  AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + "onUnmute", new Object[0]);
                  if(DisplayAdDelegate.this.onUnmute(url) && DisplayAdDelegate.this.listener != null) {
                     DisplayAdDelegate.this.listener.onAdUnmute();
                  }
               } catch (Exception e) {
                  ;
               }

            }

            // Replay is tracked, but unlike click or mute it has no app listener call.
            public void onReplay(String url) {
               try {
                  AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + "onReplay", new Object[0]);
                  DisplayAdDelegate.this.onReplay(url);
               } catch (Exception e) {
                  ;
               }

            }

            public void onRenderError() {
               try {
                  // A render failure disables the ad and reports code 111.
                  DisplayAdDelegate.this.enabled = false;
                  if(DisplayAdDelegate.this.listener != null) {
                     DisplayAdDelegate.this.listener.onError(AdBase.buildRequestErrorCode(DisplayAdDelegate.this.placementId, 111, DisplayAdDelegate.this.testMode));
                  }
               } catch (Exception e) {
                  AdLogger.error(e);
               }

            }
         });
         // Every setting is pushed before prepare() is called.
         this.adView.setPlacementId(this.placementId);
         // placementGroup is assigned by init only when the tracker has AdInfo for the placement.
         this.adView.setSourceTag(this.placementGroup);
         // token is refreshed from the tracker's session key on every loadAd, unlike sessionKey,
         // which init fixes once.
         this.adView.setAdUnitId(this.token);
         // place doubles as the fill mode; init sets it to 1, and setPlace changes it for the next
         // load.
         this.adView.setFillMode(this.place);
         this.adView.setAutoRepeat(this.isVideoAutoRepeat);
         this.adView.applyOptions(this.extraParams);
         this.adView.setCardWidth(this.width);
         // A caller width sizes the view (else it fills its parent's width), and the image
         // layouts take their height from it.
         this.container.setLayoutParams(new RelativeLayout.LayoutParams(this.width != Integer.MIN_VALUE?this.width:RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
         // attachToLayout puts the layout's views into the container before relayoutViews runs
         // over them.
         this.adView.attachToLayout(this.container);
         this.adView.relayoutViews();
         // An Activity is passed only when the held context is one. With the application context,
         // setActivity is skipped.
         View view = this.attachView(this.context instanceof Activity?(Activity)this.context:null);
         // attachView returns the container whenever adView is set, so a layout that got this far
         // always counts as rendered.
         if(view != null) {
            this.rendered = true;
            // The bounds take the layout's size as it stands after prepare().
            this.setBounds(new Rect(0, 0, this.adView.getLayoutWidth(), this.adView.getLayoutHeight()));
         }

         // ret is true even when no view came back; only an exception makes loadView fail.
         ret = true;
      } catch (Exception e) {
         // A throw from the factory or from the layout lands here; loadAd then records report 15
         // and sends error 102.
         this.rendered = false;
         AdLogger.error(e);
         ret = false;
      }

      return ret;
   }

   // Video callbacks are forwarded only when the listener's class declares onVideoStart.
   private void checkVideoListener() {
      if(this.listener != null) {
         // getMethods lists public methods, inherited ones included, and only the name is matched,
         // so an onVideoStart with any parameter list sets the flag.
         Method[] methods = this.listener.getClass().getMethods();
         int count = methods.length;

         for(int index = 0; index < count; ++index) {
            Method item = methods[index];
            if(item.getName().equals("onVideoStart")) {
               // The first match ends the scan; with no match, the flag keeps its earlier value.
               this.videoListenerAttached = true;
               return;
            }
         }

      }
   }

   /**
    * The application context is stored unless DeviceUtil asks to keep the given one. In that case
    * loadView and getContextView give the layout no Activity.
    */
   private void init(Context context, String placementId, Map<String, Object> extraParams) {
      if(DeviceUtil.shouldKeepActivityContext()) {
         this.context = context;
      } else {
         this.context = context.getApplicationContext();
      }

      // The storage root and tracker are bound to the stored context, which may be the application
      // context.
      this.rootPath = FileStorage.getInstance(this.context).getRootPath();
      this.tracker = AdManager.getInstance(this.context);
      this.placementId = placementId;
      // A placement unknown to the tracker leaves placementGroup untouched.
      AdInfo variable = this.tracker.getAdInfo(this.placementId);
      if(variable != null) {
         this.placementGroup = variable.getGroupKey();
      }

      // Every new delegate starts with place 1 until setPlace changes it.
      this.place = 1;
      // registerPlacement runs once per delegate, at construction, not once per load.
      this.tracker.registerPlacement(this.placementId);
      // Posted work runs on the main looper of the stored context.
      this.mainHandler = new Handler(this.context.getMainLooper());
      this.extraParams = extraParams;
      // The container is created once and reused by every loadView, so the view handed to the app
      // stays the same object across reloads.
      this.container = new RelativeLayout(this.context);
      // The session id is captured once here and is reused in every preload key for this object.
      this.sessionKey = this.tracker.getSessionKey();
      // testMode is read once, and every error code built later carries this value.
      this.testMode = this.tracker.isTestMode();
      AdLogger.verbose("DISPLAY_AD", this + "Init", new Object[0]);
   }

   private View attachView(Activity act) {
      View ret = null;
      if(this.adView != null) {
         if(act != null) {
            // setActivity is repeated on every call that passes an Activity; a null skips it.
            this.adView.setActivity(act);
         }

         // The app receives the container, not the layout's own content view.
         ret = this.container;
      }

      return ret;
   }

   /**
    * hasVideoContent, getAdId and getEngageUrl expose AdBase state under the names the app uses.
    */
   public boolean hasVideoContent() {
      return this.isVideo();
   }

   public int getAdId() {
      return this.getSlotId();
   }

   public String getEngageUrl() {
      return this.getClickUrl();
   }

   /**
    * bounds is written by loadView after a render, by resize, and by setBounds.
    */
   public Rect getBounds() {
      return this.bounds;
   }

   public boolean isAttachable() {
      boolean b = false;
      if(this.adView != null) {
         // Readiness is the layout's isCached answer; with no layout it is false.
         b = this.adView.isCached();
      }

      AdLogger.verbose("DISPLAY_AD", this + "isAvailableAttachToWindow " + b, new Object[0]);
      return b;
   }

   public View getView(Activity activity) {
      // Works like getContextView but with the caller's Activity; it never builds a layout, so
      // before a successful load it returns null.
      AdLogger.verbose("DISPLAY_AD", this + "getView[" + activity + "]", new Object[0]);
      return this.attachView(activity);
   }

   public void setPlace(int place) {
      AdLogger.verbose("DISPLAY_AD", this + "setPlace[" + place + "]", new Object[0]);
      // Nothing reloads; the new place takes effect in the next loadAd key and the next loadView's
      // fill mode.
      this.place = place;
   }

   public void loadAd(final long timeout) {
      try {
         // finished stays false while a load is running, and each branch below sets it back; an
         // exception thrown before any branch does so leaves it false.
         this.finished = false;
         // loopCount is counted on every call, including calls that fail early.
         ++this.loopCount;
         this.token = this.tracker.getSessionKey();
         this.appSession = this.tracker.getAppSessionId();
         // serialNo advances on every call, including requests the checks below refuse, and goes
         // with startTime to each reportRequest.
         this.serialNo = this.tracker.nextSerialNumber(this.placementId);
         AdLogger.verbose("DISPLAY_AD", this + "loadAd timeout: %s", new Object[]{String.valueOf(timeout)});
         // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
         // startTime is a steady base.
         final long startTime = SystemClock.elapsedRealtime();
         // The checks run in a fixed order: tracker shutdown gives error 108, then missing context
         // or listener gives error 110 with report 14, then guard time gives error 103 with report
         // 3. Only the shutdown branch records nothing with reportRequest.
         if(this.tracker.isShutDown()) {
            this.finished = true;
            AdLogger.verbose("DISPLAY_AD", this + "SDK hibernate", new Object[0]);
            if(this.listener != null) {
               this.listener.onError(AdBase.buildRequestErrorCode(this.placementId, 108, this.testMode));
            }
         } else if(this.context != null && this.listener != null) {
            if(this.tracker.isInGuardTime(this.placementId)) {
               this.finished = true;
               AdLogger.verbose("DISPLAY_AD", this + "Request in guard time", new Object[0]);
               if(this.listener != null) {
                  this.listener.onError(AdBase.buildRequestErrorCode(this.placementId, 103, this.testMode));
               }

               this.reportRequest(3, startTime, this.serialNo, this.appSession);
            } else {
               // The preload key joins the session id captured in init with the placement and
               // format. For example, session "abc", placement "P" and format 1 give "abc_P_1". A
               // later setPlace therefore selects a different key.
               String key = this.sessionKey + "_" + this.placementId + "_" + this.place;
               // A zero timeout loads synchronously on the calling thread and builds the view
               // inline. Any other value loads asynchronously, and the results are posted to
               // mainHandler.
               if(timeout == 0L) {
                  PreloadManager.ResultHolder temp1 = new PreloadManager.ResultHolder();
                  // A null result is treated as failure, and temp1.status then serves both as the
                  // report code and inside the listener error.
                  this.adPackage = this.tracker.getPreloadManager().loadAdSync(key, this.placementId, this.place, null, temp1);
                  // finished is set before loadView, so it marks the end of fetching, not of
                  // building.
                  this.finished = true;
                  if(this.adPackage != null) {
                     if(this.loadView()) {
                        AdLogger.verbose("DISPLAY_AD", this + "loadAd on ready", new Object[0]);
                        // Report 1 follows a successful loadView and report 15 a failed one; both
                        // paths then call the listener directly on the calling thread.
                        this.reportRequest(1, startTime, this.serialNo, this.appSession);
                        this.listener.onAdLoaded();
                     } else {
                        AdLogger.verbose("DISPLAY_AD", this + "loadView fail", new Object[0]);
                        this.reportRequest(15, startTime, this.serialNo, this.appSession);
                        this.listener.onError(AdBase.buildRequestErrorCode(this.placementId, 102, this.testMode));
                     }
                  } else {
                     AdLogger.verbose("DISPLAY_AD", this + "loadAd on failed , result: %d", new Object[]{Integer.valueOf(temp1.status)});
                     this.reportRequest(temp1.status, startTime, this.serialNo, this.appSession);
                     this.listener.onError(AdBase.buildRequestError(this.placementId, temp1.status, 0L, this.testMode));
                  }
               } else {
                  // Both callbacks capture startTime and timeout as finals but read serialNo and
                  // appSession from the fields when they run, so a newer loadAd in between changes
                  // those values.
                  this.tracker.getPreloadManager().loadAd(key, this.placementId, this.place, new PreloadManager.AdCallback() {
                     public void onReady(AdSlot slot) {
                        AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + "loadAd on ready", new Object[0]);
                        DisplayAdDelegate.this.finished = true;
                        // The ad may have been destroyed while the load ran, and destroy nulls
                        // context, so all three are checked again. If any is missing, the slot is
                        // dropped and error 102 is reported instead.
                        if(DisplayAdDelegate.this.context != null && DisplayAdDelegate.this.mainHandler != null && DisplayAdDelegate.this.listener != null) {
                           // The slot is stored before the post, so adPackage already holds it
                           // while the runnable waits.
                           DisplayAdDelegate.this.adPackage = slot;
                           // loadView and the listener calls run on the main looper, not on the
                           // preload callback's thread.
                           DisplayAdDelegate.this.mainHandler.post(new Runnable() {
                              public void run() {
                                 // loadView checks context itself, so a destroy between the post
                                 // and this run becomes report 15 and error 102.
                                 if(DisplayAdDelegate.this.loadView()) {
                                    DisplayAdDelegate.this.reportRequest(1, startTime, DisplayAdDelegate.this.serialNo, DisplayAdDelegate.this.appSession);
                                    DisplayAdDelegate.this.listener.onAdLoaded();
                                 } else {
                                    AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + " load View failed", new Object[0]);
                                    DisplayAdDelegate.this.reportRequest(15, startTime, DisplayAdDelegate.this.serialNo, DisplayAdDelegate.this.appSession);
                                    DisplayAdDelegate.this.listener.onError(AdBase.buildRequestErrorCode(DisplayAdDelegate.this.placementId, 102, DisplayAdDelegate.this.testMode));
                                 }

                              }
                           });
                        } else {
                           AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + " ad was be destoryed", new Object[0]);
                           // Clearing adPackage keeps a later setAdListener from announcing a load
                           // that was dropped.
                           DisplayAdDelegate.this.adPackage = null;
                           // Report 7 is used only on this dropped-slot branch.
                           DisplayAdDelegate.this.reportRequest(7, startTime, DisplayAdDelegate.this.serialNo, DisplayAdDelegate.this.appSession);
                           if(DisplayAdDelegate.this.listener != null) {
                              DisplayAdDelegate.this.listener.onError(AdBase.buildRequestErrorCode(DisplayAdDelegate.this.placementId, 102, DisplayAdDelegate.this.testMode));
                           }
                        }

                     }

                     // Progress is reported on the callback thread. Only the listener error is
                     // posted to the main thread, and it carries the requested timeout; the
                     // synchronous path passes 0 there.
                     public void onFailed(final int result) {
                        DisplayAdDelegate.this.finished = true;
                        DisplayAdDelegate.this.reportRequest(result, startTime, DisplayAdDelegate.this.serialNo, DisplayAdDelegate.this.appSession);
                        AdLogger.verbose("DISPLAY_AD", DisplayAdDelegate.this + "loadAd on failed , result: %d", new Object[]{Integer.valueOf(result)});
                        // adPackage is cleared, so a failed reload also drops any slot kept from
                        // an earlier load.
                        DisplayAdDelegate.this.adPackage = null;
                        // Without a listener or handler, nothing reaches the app, though the
                        // failure has already been recorded with reportRequest.
                        if(DisplayAdDelegate.this.listener != null && DisplayAdDelegate.this.mainHandler != null) {
                           DisplayAdDelegate.this.mainHandler.post(new Runnable() {
                              public void run() {
                                 DisplayAdDelegate.this.listener.onError(AdBase.buildRequestError(DisplayAdDelegate.this.placementId, result, timeout, DisplayAdDelegate.this.testMode));
                              }
                           });
                        }

                     }
                  }, null, timeout);
               }
            }
         } else {
            this.finished = true;
            this.reportRequest(14, startTime, this.serialNo, this.appSession);
            if(this.listener != null) {
               this.listener.onError(AdBase.buildRequestErrorCode(this.placementId, 110, this.testMode));
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Public, so a caller can replace the rectangle that loadView and resize otherwise compute.
    */
   public void setBounds(Rect bounds) {
      this.bounds = bounds;
   }

   /**
    * A listener attached after a package has been stored gets onAdLoaded at once.
    */
   public void setAdListener(__AdListener listener) {
      try {
         AdLogger.verbose("DISPLAY_AD", this + "setAdListener(%s)", new Object[]{listener == null?"null":listener.toString()});
         this.listener = listener;
         // The video flag is only ever set to true by this call, never cleared.
         this.checkVideoListener();
         // adPackage decides this, not rendered, so the call depends only on a fetched slot still
         // being held.
         if(this.adPackage != null && this.listener != null) {
            this.listener.onAdLoaded();
         }
      } catch (Exception e) {
         // A listener that throws from onAdLoaded is only logged and stays stored.
         AdLogger.error(e);
      }

   }

   public void setVideoAutoRepeat(boolean autoRepeat) {
      AdLogger.verbose("DISPLAY_AD", this + "setIsVideoAutoRepeat[" + autoRepeat + "]", new Object[0]);
      this.isVideoAutoRepeat = autoRepeat;
      if(this.adView != null) {
         this.adView.setAutoRepeat(this.isVideoAutoRepeat);
      }

   }

   public void setWidth(int width) {
      AdLogger.verbose("DISPLAY_AD", this + "setWidth[" + width + "]", new Object[0]);
      // Only stored: the current layout keeps its size until resize or the next loadView.
      this.width = width;
   }

   /**
    * Returns false without storing the width when no layout exists yet. In contrast, setWidth only
    * stores the value for the next loadView.
    */
   public boolean resize(int width) {
      boolean ret = false;
      AdLogger.verbose("DISPLAY_AD", this + "resize width=" + width + " is null " + (this.adView == null), new Object[0]);
      if(this.adView != null) {
         this.width = width;
         // The layout resizes itself first, so the bounds below read its new width and height.
         this.adView.resize(width);
         this.setBounds(new Rect(0, 0, this.adView.getLayoutWidth(), this.adView.getLayoutHeight()));
         ret = true;
      }

      return ret;
   }

   public View getContextView() {
      return this.getView(this.context instanceof Activity?(Activity)this.context:null);
   }

   public void play() {
      AdLogger.verbose("DISPLAY_AD", this + "play", new Object[0]);
      // With no layout nothing happens, and the auto-play request is not kept for a later load.
      if(this.adView != null) {
         // isHardwareAccelerated exists only from API level 11.
         if(Build.VERSION.SDK_INT >= 11) {
            AdLogger.verbose("DISPLAY_AD", this + "play, hardware acceleration: " + String.valueOf(this.container.isHardwareAccelerated()), new Object[0]);
         }

         // The play request is always recorded; only layouts without video are shown here (video
         // layouts play by themselves). Off the main thread the call is posted, and it is not made at all without a
         // handler.
         this.adView.setAutoPlay(true);
         if(!this.adView.hasVideo()) {
            if(ViewUtils.isMainThread()) {
               // On the main thread, show runs inline in the caller's stack.
               this.adView.show();
            } else if(this.mainHandler != null) {
               this.mainHandler.post(new Runnable() {
                  public void run() {
                     try {
                        // adView is read again inside the runnable because it runs later than
                        // the post.
                        if(DisplayAdDelegate.this.adView != null) {
                           DisplayAdDelegate.this.adView.show();
                        }
                     } catch (Exception e) {
                        AdLogger.error(e);
                     }

                  }
               });
            }
         }
      }

   }

   public void stop() {
      AdLogger.verbose("DISPLAY_AD", this + "stop", new Object[0]);
      if(this.adView != null) {
         // stop mirrors play: auto-play is turned off, and layouts without video are hidden,
         // posted to the main thread when called off it.
         this.adView.setAutoPlay(false);
         if(!this.adView.hasVideo()) {
            if(ViewUtils.isMainThread()) {
               this.adView.hide();
            } else if(this.mainHandler != null) {
               this.mainHandler.post(new Runnable() {
                  public void run() {
                     try {
                        // adView is read again here for the same reason as in play.
                        if(DisplayAdDelegate.this.adView != null) {
                           DisplayAdDelegate.this.adView.hide();
                        }
                     } catch (Exception e) {
                        AdLogger.error(e);
                     }

                  }
               });
            }
         }
      }

   }

   public void mute() {
      AdLogger.verbose("DISPLAY_AD", this + "mute", new Object[0]);
      // Mute tracking fires only on a real state change, so repeated calls report it once.
      if(this.adView != null && !this.adView.shouldAutoPrepare()) {
         // onPause is the layout's mute action here, and the tracking tag comes from
         // getRendererTag.
         this.adView.onPause();
         this.onMute(this.adView.getRendererTag());
      }

   }

   public void unmute() {
      AdLogger.verbose("DISPLAY_AD", this + "unmute", new Object[0]);
      // unmute acts only while isMute would return true, mirroring mute; whether onPrepare changes
      // that answer is up to the layout.
      if(this.adView != null && this.adView.shouldAutoPrepare()) {
         this.adView.onPrepare();
         this.onUnmute(this.adView.getRendererTag());
      }

   }

   public boolean isMute() {
      AdLogger.verbose("DISPLAY_AD", this + "isMute", new Object[0]);
      // With no layout, the ad reports itself as muted.
      return this.adView != null?this.adView.shouldAutoPrepare():true;
   }

   /**
    * The layout is released before its views are removed and it is destroyed. Clearing context
    * makes later loadView calls return false and makes pending async loads drop their slot.
    */
   public void destroy() {
      try {
         // dismissed is set first, before any step that can throw.
         this.dismissed = true;
         if(this.adView != null) {
            this.adView.detachView();
            if(this.container != null) {
               RelativeLayout ex = this.container;
               ex.removeAllViews();
            }

            this.adView.destroy();
            this.rendered = false;
         }
      } catch (Exception e) {
         ;
      }

      // context is cleared outside the try, so this happens even when the layout teardown throws.
      this.context = null;
      AdLogger.verbose("DISPLAY_AD", this + "destroy", new Object[0]);
   }
}
