/*
 * Loads one native ad for a placement through the tracker's preload manager, exposes the ad's text
 * and image assets, and sends clicks, touches and playback events back to the caller's listener.
 * loadAd fills adPackage in one of two ways: synchronously when the timeout is 0, or through a
 * callback that posts the result to the main-thread handler. setAdListener wraps the caller's
 * listener so that exceptions it throws are logged rather than passed on.
 * registerViewForInteraction and registerViews attach one shared TouchClickHandler to the layout's
 * views, and unregisterView removes it again. The nested MediaView renders adPackage, forwards
 * renderer events to the controller, and publishes the controller's adView and bounds. Call
 * setAdListener before loadAd: without a listener, loadAd takes its error branch and delivers
 * nothing.
 */
package com.ad.stream;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.a.d.engine.AdManager;
import com.a.d.engine.PreloadManager;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.Asset;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ads.sdk.model.asset.TextAsset;
import com.ads.util.DeviceUtil;
import com.a.d.p.c.layouts.AdFactory;
import com.a.d.p.c.layouts.AdPlayerFactory;
import com.a.d.p.c.layouts.BaseAdView;
import com.ads.util.AdLogger;
import com.ads.util.FileStorage;
import com.ads.util.ViewUtils;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.NativeAd;
import com.torrobex.sdk.__AdListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 负责管理原生广告业务
 */
public class NativeAdController extends AdBase {

	/**
	 * A single handler instance, built in the constructor, serves as both the click and the touch
	 * listener for every registered view.
	 */
	private TouchClickHandler touchHandler = null;
	/**
	 * Wrapper built by setAdListener. While it is null, loadAd does not request an ad.
	 */
	private AdEventListener adListener = null;
	/**
	 * Held weakly, so the caller must keep its own strong reference. Otherwise touches stop being
	 * forwarded once the listener is collected.
	 */
	private WeakReference<View.OnTouchListener> touchListenerRef = null;
	/**
	 * MediaView.setNativeAd reads these two flags and copies them into the renderer when it
	 * renders. A change made afterwards reaches only renderers created by a later setNativeAd.
	 */
	private boolean autoControlVolume = true;
	private boolean videoAutoRepeat = true;
	/**
	 * Bound to the main looper of the stored context. Async load results are posted through it,
	 * and onReady treats a null handler as a destroyed controller.
	 */
	private Handler handler = null;
	/**
	 * Set by setAdListener when the listener's class has any public method named onVideoStart. It
	 * gates forwarding of video start, progress and end.
	 */
	private boolean hasVideoStartListener = false;

	public NativeAdController(Context context, String placementId) {
		// Keeps the caller's context only when DeviceUtil asks for it; otherwise the application
		// context is stored. The handler below uses this field, so this assignment must come
		// first.
		if (DeviceUtil.shouldKeepActivityContext()) this.context = context;
		else this.context = context.getApplicationContext();
		// getIcon prefixes this root path to every icon asset path.
		this.rootPath = FileStorage.getInstance(this.context).getRootPath();

		this.tracker = AdManager.getInstance(this.context);
		this.placementId = placementId;

		// placementGroup is taken from the tracker only when it already holds info for this
		// placement.
		AdInfo info = this.tracker.getAdInfo(this.placementId);
		if (info != null) {
			this.placementGroup = info.getGroupKey();
		}
		this.touchHandler = new TouchClickHandler();
		// place is fixed at 1 and becomes the last part of the preload key built in loadAd.
		this.place = 1;
		this.tracker.registerPlacement(this.placementId);
		handler = new Handler(this.context.getMainLooper());
		this.sessionKey = this.tracker.getSessionKey();
		this.testMode = tracker.isTestMode();

		AdLogger.verbose("NATIVE_AD", this + "Native Ad init");
	}

	/**
	 * Static helper that does nothing when either argument is null. The image URL is passed both
	 * as the source and as the final string argument to ViewUtils.loadImage.
	 */
	public static void loadImage(NativeAd.Image image, ImageView imageView) {
		if (image != null && imageView != null) {
			Context context = imageView.getContext();
			ViewUtils.loadImage(context, new Handler(context.getMainLooper()), image.getUrl(), imageView, image.getUrl(), false);
		}
	}

	/**
	 * Collects views depth-first, parent before children, and does not descend into a
	 * NativeAd.MediaView, so the media view's inner views keep their own listeners. Example: a
	 * layout holding a TextView and a MediaView with a player inside yields [layout, TextView,
	 * MediaView].
	 */
	private void collectChildViews(List<View> viewGroup, View view) {
		viewGroup.add(view);
		if (view instanceof ViewGroup && !(view instanceof NativeAd.MediaView)) {
			ViewGroup group = (ViewGroup) view;

			for (int i = 0; i < group.getChildCount(); i++)
				collectChildViews(viewGroup, group.getChildAt(i));
		}
	}

	/**
	 * Overwrites any click or touch listener already on the view with the shared handler.
	 */
	private void setInteractionListeners(View view) {
		view.setOnClickListener(this.touchHandler);
		view.setOnTouchListener(this.touchHandler);
	}

	/**
	 * Starts from the registered root and walks the same tree shape as collectChildViews, setting
	 * both listeners to null on each view.
	 */
	private void clearInteractionListeners(View view) {
		view.setOnClickListener(null);
		view.setOnTouchListener(null);
		if (view instanceof ViewGroup && !(view instanceof NativeAd.MediaView)) {
			ViewGroup group = (ViewGroup) view;

			for (int i = 0; i < group.getChildCount(); i++)
				clearInteractionListeners(group.getChildAt(i));
		}
	}

	protected boolean isAutoControlVolume() {
		return autoControlVolume;
	}

	public boolean hasVideo() {
		return isVideo();
	}

	public int getAdId() {
		return getSlotId();
	}

	public String getEngageUrl() {
		return getClickUrl();
	}

	/**
	 * Holds the size the renderer laid out, with its origin at 0,0. MediaView updates it in
	 * setNativeAd and in resize.
	 */
	public Rect getBounds() {
		return this.bounds;
	}

	/**
	 * Each call bumps loopCount and refreshes token, appSession and serialNo before any check;
	 * reportRequest uses those values for this attempt. A timeout of 0 selects the synchronous
	 * preload path, and any other value is handed to the async loader.
	 */
	public void loadAd(final long timeout) {
		try {
			// Dropping adView makes clicks fall back to token until a MediaView renders the
			// new ad.
			if (this.adView != null) {
				this.adView = null;
			}
			// finished is cleared here and set true on every exit branch below, unless an
			// exception interrupts the method first.
			this.finished = false;
			this.loopCount++;
			this.token = tracker.getSessionKey();
			this.appSession = tracker.getAppSessionId();
			this.serialNo = tracker.nextSerialNumber(this.placementId);
			AdLogger.verbose("NATIVE_AD", this + "loadAd timeout[" + timeout + "]");
			final long startTime = SystemClock.elapsedRealtime();
			// The shutdown check comes first. It reports an error code to the listener but makes
			// no reportRequest call.
			if (tracker.isShutDown()) {
				this.finished = true;
				AdLogger.verbose("NATIVE_AD", this + "SDK hibernate");
				if (adListener != null) adListener.onError(
						buildRequestErrorCode(placementId, 108, testMode));
			} else if (context != null && adListener != null) {
				if (tracker.isInGuardTime(placementId)) {
					this.finished = true;
					AdLogger.verbose("NATIVE_AD", this + "Request in guard time");
					if (adListener != null) adListener.onError(
							buildRequestErrorCode(placementId, 103, testMode));
					// The status given to reportRequest is a separate number from the error code
					// the listener receives. The two are chosen per outcome.
					reportRequest(3, startTime, this.serialNo, appSession);
				} else {
					// Preload key format, for example sessionKey "s1" with placement "p9" and
					// place 1 gives "s1_p9_1".
					String key = this.sessionKey + "_" + this.placementId + "_" + this.place;
					if (timeout == 0) {
						// loadAdSync fills this holder's status. On a null result that same status
						// is both reported and turned into the listener's error.
						PreloadManager.ResultHolder result = new PreloadManager.ResultHolder();
						adPackage = tracker.getPreloadManager().loadAdSync(key, placementId, this.place, null, result);
						this.finished = true;
						if (this.adPackage != null) {
							AdLogger.verbose("NATIVE_AD", this + "loadAd on ready");
							this.reportRequest(1, startTime, this.serialNo, appSession);
							// The synchronous path calls the listener directly on the calling
							// thread, with no post through the handler.
							adListener.onAdLoaded();
						} else {
							AdLogger.verbose("NATIVE_AD", this + "loadAd on failed , result: %d", result.status);
							this.reportRequest(result.status, startTime, this.serialNo, appSession);
							adListener.onError(buildRequestError(placementId, result.status, 0L, testMode));
						}
					} else {
						tracker.getPreloadManager().loadAd(key, placementId, this.place, new PreloadManager.AdCallback() {

							@Override
							public void onReady(AdSlot slot) {
								AdLogger.verbose("NATIVE_AD", NativeAdController.this + "loadAd on ready");
								finished = true;
								// A controller whose context, listener or handler is null by the
								// time the result arrives drops the ad. If only the handler is
								// null, the error below is delivered directly on the callback's
								// thread.
								if (context == null || adListener == null || handler == null) {
									AdLogger.verbose("NATIVE_AD", NativeAdController.this + " ad was be destoryed");
									adPackage = null;
									reportRequest(7, startTime, NativeAdController.this.serialNo, appSession);
									if (adListener != null) adListener.onError(
											buildRequestErrorCode(placementId, 102, testMode));
								} else {
									// adPackage is stored before posting, so getters already see
									// the ad when onAdLoaded runs.
									adPackage = slot;
									handler.post(new Runnable() {

										@Override
										public void run() {
											reportRequest(1, startTime, NativeAdController.this.serialNo, appSession);
											if (adListener != null) adListener.onAdLoaded();
										}
									});
								}

							}

							@Override
							public void onFailed(final int result) {
								finished = true;
								// The failure is reported right away; only the listener's error
								// callback waits for the main thread.
								reportRequest(result, startTime, NativeAdController.this.serialNo, appSession);
								AdLogger.verbose("NATIVE_AD", NativeAdController.this + "loadAd on failed , result: %d", result);
								adPackage = null;
								// With no handler, the failure is logged and reported but never
								// reaches the listener.
								if (adListener != null && handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											if (adListener != null) adListener.onError(
													buildRequestError(placementId, result, timeout, testMode));
										}
									});
								}
							}

						}, null, timeout);
					}
				}
			} else {
				// Reached when context or adListener is null. If the listener is the missing one,
				// the request is only reported and logged.
				this.finished = true;
				reportRequest(14, startTime, this.serialNo, appSession);
				if (adListener != null) adListener.onError(
						buildRequestErrorCode(placementId, 110, testMode));
			}
		} catch (Exception e) {
			AdLogger.error(e);
		}
	}

	public void setBounds(Rect rect) {
		this.bounds = rect;
	}

	public void setTouchListener(View.OnTouchListener touchListenerRef) {
		// The new listener replaces any earlier one.
		this.touchListenerRef = new WeakReference<View.OnTouchListener>(touchListenerRef);
	}

	/**
	 * 注册广告展示的事件View
	 */
	public void registerViewForInteraction(View view) {
		// Any previous registration is cleared first. The layout is then flattened by
		// collectChildViews and passed to registerViews, which records the root and wires every
		// collected view.
		AdLogger.verbose("NATIVE_AD", this + "registerViewForInteraction");
		unregisterView();
		if (view == null || this.adPackage == null) {
			AdLogger.verbose("NATIVE_AD", this + "registerViewForInteraction but view == null or data == null");
			return;
		}

		List<View> viewGroup = new ArrayList<View>();
		collectChildViews(viewGroup, view);
		registerViews(view, viewGroup);
	}

	/**
	 * 注册广告展示的事件View
	 */
	public void registerViews(View nativeAdLayout, List arg1) {
		AdLogger.verbose("NATIVE_AD", this + "registerViewForInteraction");
		unregisterView();
		// Returning here still leaves the earlier registration cleared, so a failed call removes
		// the listeners from the previous layout.
		if (nativeAdLayout == null || this.adPackage == null || arg1 == null || arg1.size() == 0) {
			AdLogger.verbose("NATIVE_AD",
					this + "registerViewForInteraction but view == null or data == null || List size== 0");
			return;
		}

		// Only the root is kept, weakly. unregisterView walks down from it, and onTouch checks it
		// to decide whether touches count.
		viewRef = new WeakReference<View>(nativeAdLayout);
		for (Object it : arg1) {
			// The list is raw, so entries that are not Views are skipped.
			if (it instanceof View) setInteractionListeners((View) it);
		}
	}

	/**
	 * 设置广告事件监听
	 */
	public void setAdListener(final __AdListener listener) {
		AdLogger.verbose("NATIVE_AD", this + "setAdListener");
		// Passing null clears the wrapper, so later loadAd calls take the no-listener branch.
		if (listener == null) {
			adListener = null;
			return;
		}

		// 检测监听器是否提供视频回调
		if (listener != null) {
			// getMethods lists public methods, including inherited ones, so the flag turns on if
			// any public onVideoStart exists on the listener's class.
			Method[] methods = listener.getClass().getMethods();
			for (Method method : methods) {
				if (method.getName().equals("onVideoStart")) {
					this.hasVideoStartListener = true;
					break;
				}
			}
		}

		// Each wrapper method catches and logs what the caller's listener throws, so those
		// exceptions do not escape into load or render code.
		adListener = new AdEventListener() {

			@Override
			public void onAdLoaded() {
				try {
					listener.onAdLoaded();
				} catch (Exception e) {
					AdLogger.error(e);
				}
			}

			@Override
			public void onVideoProgress(int arg0, int arg1) {
				// Video progress, start and end are forwarded only when hasVideoStartListener is
				// set.
				if (hasVideoStartListener) {
					try {
						listener.onVideoProgress(arg0, arg1);
					} catch (Exception e) {
						AdLogger.error(e);
					}
				}
			}

			@Override
			public void onError(AdError error) {
				try {
					listener.onError(error);
				} catch (Exception e) {
					AdLogger.error(e);
				}
			}

			@Override
			public void onAdClicked() {
				try {
					listener.onAdClicked();
				} catch (Exception e) {
					AdLogger.error(e);
				}
			}

			@Override
			public void onAdImpression() {
				try {
					listener.onAdImpression();
				} catch (Exception e) {
					AdLogger.error(e);
				}

			}

			@Override
			public void onAdMute() {
				try {
					listener.onAdMute();
				} catch (Exception e) {
					AdLogger.error(e);
				}
			}

			@Override
			public void onAdUnmute() {
				try {
					listener.onAdUnmute();
				} catch (Exception e) {
					AdLogger.error(e);
				}
			}

			@Override
			public void onVideoStart() {
				if (hasVideoStartListener) {
					try {
						listener.onVideoStart();
					} catch (Exception e) {
						AdLogger.error(e);
					}
				}

			}

			@Override
			public void onVideoEnd() {
				if (hasVideoStartListener) {
					try {
						listener.onVideoEnd();
					} catch (Exception e) {
						AdLogger.error(e);
					}
				}
			}

		};

		// If an ad is already loaded, the new listener receives onAdLoaded at once, so setting a
		// listener after loading still notifies it.
		if (this.adPackage != null && adListener != null) adListener.onAdLoaded();
	}

	/**
	 * 设置视频是否循环播放
	 * 
	 * @param isAutoRepeat default true
	 * 
	 */
	public void setVideoAutoRepeat(boolean isAutoRepeat) {
		AdLogger.verbose("NATIVE_AD", this + "setIsVideoAutoRepeat " + isAutoRepeat);
		// Takes effect on the next MediaView.setNativeAd, which reads it through
		// isVideoAutoRepeat.
		this.videoAutoRepeat = isAutoRepeat;
	}

	/**
	 * 设置视频自动控制
	 * <p>
	 * 
	 * @param autoControl default true
	 */
	public void setAutoControlVolume(boolean autoControl) {
		AdLogger.verbose("NATIVE_AD", this + "setIsAutoControllVolume: %s", String.valueOf(autoControl));
		this.autoControlVolume = autoControl;
	}
	
	protected AdEventListener getAdListener(){
		return this.adListener;
	}

	public boolean isVideoAutoRepeat() {
		return this.videoAutoRepeat;
	}

	/**
	 * 反注册广告事件View
	 */
	public void unregisterView() {
		AdLogger.verbose("NATIVE_AD", this + "unregisterView");
		// Clears only when the root is still reachable. If the root was collected, viewRef is left
		// set.
		if (this.viewRef != null && this.viewRef.get() != null) {
			clearInteractionListeners(this.viewRef.get());
			this.viewRef = null;
		}
	}

	public String getTitle() {
		String title = null;
		if (this.adPackage == null) {
			title = null;
		} else {
			// Returns null without an ad or without a TITLE1 asset. A TITLE1 asset that is not a
			// TextAsset makes the cast throw ClassCastException.
			Asset asset = this.adPackage.getAsset(AssetType.TITLE1);
			title = asset != null ? ((TextAsset) asset).getText() : null;
		}
		return title;
	}

	public NativeAd.Image getIcon() {
		NativeAd.Image icon = null;
		if (this.adPackage == null) {
			icon = null;
		} else {
			Asset asset = this.adPackage.getAsset(AssetType.ICON1);
			if (asset != null) {
				ImageAsset imageAsset = (ImageAsset) asset;
				// The path is plain concatenation with no separator added; for example, root
				// "/data/ads/" plus "img/1.png" gives "/data/ads/img/1.png".
				icon = new NativeAd.Image(this.rootPath + imageAsset.getPath(), imageAsset.getWidth(), imageAsset.getHeight());
			} else icon = null;
		}
		return icon;
	}

	public String getCallToAction() {
		String cta = null;
		if (this.adPackage == null) {
			cta = null;
		} else {
			Asset asset = this.adPackage.getAsset(AssetType.CALL_TO_ACTION);
			cta = asset != null ? ((TextAsset) asset).getText() : null;
		}
		return cta;
	}

	public String getDescription() {
		String desc = null;
		if (this.adPackage == null) {
			desc = null;
		} else {
			Asset asset = this.adPackage.getAsset(AssetType.DESC1);
			desc = asset != null ? ((TextAsset) asset).getText() : null;
		}
		return desc;
	}

	/**
	 * A single instance of this handler serves every registered view. Clicks are turned into the
	 * controller's onClick, and touches go to the caller's weakly held listener.
	 */
	private class TouchClickHandler implements View.OnClickListener, View.OnTouchListener {

		private boolean touched = false;

		public TouchClickHandler() {
		}

		public void onClick(View arg0) {
			if (!this.touched) {
			}
			// The renderer tag is used once a MediaView has published adView; until then, or after
			// destroy, the click falls back to token.
			String url = adView != null ? adView.getRendererTag() : token;
			// onAdClicked fires only when onClick accepts the click.
			if (NativeAdController.this.onClick(url) && adListener != null) {
				adListener.onAdClicked();
			}

		}

		/**
		 * Returns what the forwarded listener returns, and false when there is none, so the view
		 * still gets its click.
		 */
		public boolean onTouch(View arg0, MotionEvent motionEvent) {
			// Touches are counted only while a layout is registered.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && viewRef != null && viewRef.get() != null) {
				this.touched = true;
			}
			return touchListenerRef != null && touchListenerRef.get() != null
					? touchListenerRef.get().onTouch(arg0, motionEvent) : false;
		}
	}

	/**
	 * 承载媒体资源的view
	 */
	public static class MediaView {

		/**
		 * Set only in setNativeAd, just before the renderer is created. Because of this order,
		 * adRef is non-null whenever nativeRenderer is.
		 */
		private NativeAdController adRef = null;
		private BaseAdView nativeRenderer = null;
		private RelativeLayout container = null;
		private View.OnTouchListener touchListener = null;
		/**
		 * Copied from the controller in setNativeAd. A listener set on the controller later
		 * reaches this view only after another setNativeAd.
		 */
		private AdEventListener adListener = null;
		/**
		 * Starts at -1 and is passed to the renderer unchanged.
		 */
		private int touchEffect = -1;
		private Map<String, Object> extras = null;
		/**
		 * Creation time, printed as Key in toString to tell instances apart in the log.
		 */
		private long createdTime = 0;
		/**
		 * Taken from the constructor's context when it is an Activity; otherwise setNativeAd may
		 * take it from the controller's context.
		 */
		private Activity activity = null;
		private Handler handler = null;

		protected boolean started = false;
		protected boolean destroyed = false;
		/**
		 * rendered, destroyed and setCount appear only in toString output here and track render
		 * state for the log.
		 */
		protected boolean rendered = false;
		protected int setCount = 0;
		protected int processId = android.os.Process.myPid();

		public MediaView(Context context, RelativeLayout relativeLayout, Map<String, Object> extras) {
			this.createdTime = SystemClock.elapsedRealtime();
			this.container = relativeLayout;
			this.extras = extras;
			this.handler = new Handler(Looper.getMainLooper());
			if (context instanceof Activity) this.activity = (Activity) context;
			AdLogger.verbose("NATIVE_AD", this + "init");
		}

		/**
		 * Detaches and destroys the renderer, then clears the controller's adView so later clicks
		 * use token. Any exception is swallowed, in which case destroyed may remain false.
		 */
		public void destroy() {
			try {
				if (this.nativeRenderer != null) {
					this.nativeRenderer.detachView();
					this.nativeRenderer.destroy();
					this.rendered = false;
				}
				if (this.adRef != null) {
					this.adRef.adView = null;
				}
				this.container.removeAllViews();
				this.destroyed = true;
			} catch (Exception e) {
			}
			AdLogger.verbose("NATIVE_AD", this + "destroy");
		}

		public void setTouchEffect(int effect) {
			AdLogger.verbose("NATIVE_AD", this + "setTouchEffect " + effect);
			this.touchEffect = effect;
		}

		public void setTouchListener(View.OnTouchListener touchListener) {
			AdLogger.verbose("NATIVE_AD", this + "setTouchListener");
			this.touchListener = touchListener;
			// The listener is applied to an existing renderer at once. setNativeAd applies it
			// again to each new renderer.
			if (this.nativeRenderer != null) {
				this.nativeRenderer.setTouchListener(this.touchListener);
			}
		}

		public void setNativeAd(final NativeAdController nativeAd) {
			// setCount counts every call, rejected ones included. rendered is reset first so that
			// a rejected or failed render leaves it false.
			this.setCount++;
			this.rendered = false;
			if (nativeAd == null || nativeAd.adPackage == null) {
				AdLogger.verbose("NATIVE_AD", this + "setNativeAd but nativeAd == null || ad data == null");
				return;
			}

			this.adRef = nativeAd;
			this.adListener = this.adRef.getAdListener();
			try {
				// Old content is cleared before the new renderer is created, even if creation then
				// fails.
				this.container.removeAllViews();
				// AdPlayerFactory chooses the renderer by the ad's format. The listener passed
				// here is the only path from the renderer's events to the controller and the app
				// listener.
				this.nativeRenderer = AdPlayerFactory.forFormat(nativeAd.adPackage.getFormat())
						.createAd(this.container.getContext(), AdType.NATIVE, nativeAd.adPackage,
								new AdFactory.AdEventListener() {

									@Override
									public void onAdError(String errMsg) {
										try {
											if (nativeAd != null) {
												nativeAd.onError(errMsg);
											}
										} catch (Exception e) {
											AdLogger.error(e);
										}
									}

									@Override
									public void onClick(String tag) {
										try {
											AdLogger.verbose("NATIVE_AD", MediaView.this + "onClick");
											if (nativeAd != null) {
												nativeAd.onClick(tag);
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onDismiss() {

									}

									@Override
									public void onHide() {

									}

									@Override
									public void onImpression(String tag) {
										try {
											AdLogger.verbose("NATIVE_AD", MediaView.this + "onImpression");
											if (nativeAd != null) {
												// The app hears about an impression only when the
												// controller's onImpression returns true. Mute and
												// unmute below use the same rule.
												if (nativeAd.onImpression(tag)) {
													if (adListener != null) {
														adListener.onAdImpression();
													}
												}
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onMute(String arg0) {
										try {
											AdLogger.verbose("NATIVE_AD", MediaView.this + "onMute");
											if (nativeAd != null) {
												if (nativeAd.onMute(arg0)) {
													if (adListener != null) {
														adListener.onAdMute();
													}
												}
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onRenderError() {
										try {
											if (nativeAd != null) {
												// A render error disables the controller before the
												// listener gets its error code.
												nativeAd.enabled = false;
											}
											if (adListener != null) {
												adListener.onError(buildRequestErrorCode(nativeAd.getPlacementId(),
														111, nativeAd.testMode));
											}
										} catch (Exception e) {
											AdLogger.error(e);
										}
									}

									@Override
									public void onReplay(String arg0) {
										try {
											AdLogger.verbose("NATIVE_AD", MediaView.this + "onReplay");
											if (nativeAd != null) {
												nativeAd.onReplay(arg0);
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onShow() {

									}

									@Override
									public void onStart() {
										try {
											AdLogger.verbose("NATIVE_AD", MediaView.this + "onStart");
											if (nativeAd != null) {
												// The renderer's start and stop map to the
												// controller's onPrepare and onRelease.
												nativeAd.onPrepare();
											}
										} catch (Exception e) {
											AdLogger.error(e);
										}
									}

									@Override
									public void onStop() {
										try {
											AdLogger.verbose("NATIVE_AD", MediaView.this + "onStop");
											if (nativeAd != null) {
												nativeAd.onRelease();
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onUnmute(String arg0) {
										try {
											AdLogger.verbose("NATIVE_AD", MediaView.this + "onUnmute");
											if (nativeAd != null) {
												if (nativeAd.onUnmute(arg0)) {
													if (adListener != null) {
														adListener.onAdUnmute();
													}
												}
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onVastRewind() {
										try {
											if (nativeAd != null) {
												// The VAST events from here on are forwarded
												// one-to-one to the controller's matching methods,
												// and exceptions are dropped.
												nativeAd.onRewind();
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onVastVideoComplete() {
										try {
											if (nativeAd != null) {
												nativeAd.onComplete();
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onVastVideoFirstQuartile() {
										try {
											if (nativeAd != null) {
												nativeAd.onFirstQuartile();
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onVastVideoMidpoint() {
										try {
											if (nativeAd != null) {
												nativeAd.onMidpoint();
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onVastVideoPause() {
										try {
											if (nativeAd != null) {
												nativeAd.onPause();
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onVastVideoProgress(List<String> progressUrls) {
										try {
											if (nativeAd != null) {
												nativeAd.onProgress(progressUrls);
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onVastVideoResume() {
										try {
											if (nativeAd != null) {
												nativeAd.onResume();
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onVastVideoStart() {
										try {
											if (nativeAd != null) {
												nativeAd.onStart();
											}
										} catch (Exception e) {

										}
									}

									@Override
									public void onVastVideoThirdQuartile() {
										try {
											if (nativeAd != null) {
												nativeAd.onThirdQuartile();
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onVideoEnd() {
										try {
											AdLogger.verbose("NATIVE_AD", MediaView.this + "onVideoEnd");
											if (adListener != null) {
												// Video start, progress and end go to the wrapper
												// listener, which filters them again on
												// hasVideoStartListener.
												adListener.onVideoEnd();
											}
										} catch (Exception e) {
										}

									}

									@Override
									public void onVideoProgress(int arg0, int arg1) {
										try {
											if (adListener != null) {
												adListener.onVideoProgress(arg0, arg1);
											}
										} catch (Exception e) {
										}
									}

									@Override
									public void onVideoStart() {
										try {
											AdLogger.verbose("NATIVE_AD", MediaView.this + "onVideoStart");
											if (adListener != null) {
												adListener.onVideoStart();
											}
										} catch (Exception e) {
										}
									}
								});

				if (this.nativeRenderer != null) {
					// Falls back to the controller's context when the constructor did not supply
					// an Activity.
					if (this.activity == null && nativeAd.context instanceof Activity) {
						this.activity = (Activity) nativeAd.context;
					}

					this.nativeRenderer.setActivity(this.activity);
					this.nativeRenderer.setPlacementId(nativeAd.placementId);
					this.nativeRenderer.setSourceTag(nativeAd.placementGroup);
					this.nativeRenderer.setAdUnitId(nativeAd.token);
					this.nativeRenderer.setTouchListener(this.touchListener);
					this.nativeRenderer.setAutoControlVolume(nativeAd.isAutoControlVolume());
					this.nativeRenderer.setTouchEffect(this.touchEffect);
					this.nativeRenderer.setAutoRepeat(nativeAd.isVideoAutoRepeat());
					// Options are applied before attachToLayout, and the size is read only after
					// relayoutViews, so the bounds reflect the laid-out renderer.
					this.nativeRenderer.applyOptions(this.extras);
					this.nativeRenderer.attachToLayout(this.container);
					this.nativeRenderer.relayoutViews();
					adRef.setBounds(
							new Rect(0, 0, this.nativeRenderer.getLayoutWidth(), this.nativeRenderer.getLayoutHeight()));
					// adView is published last, so clicks switch to the renderer tag only after
					// setup has completed.
					adRef.adView = nativeRenderer;
					this.rendered = true;
				}
			} catch (Exception e) {
				AdLogger.error(e);
			}

			AdLogger.verbose("NATIVE_AD", this + "setNativeAd");
		}

		public void setFullScreenMode(NativeAd.FullScreenMode screenMode) {
			if (this.nativeRenderer != null && screenMode != null) {
				// Passes the mode's name in upper case as the status string.
				this.nativeRenderer.onStatusChanged(screenMode.toString().toUpperCase());
			}
		}

		/**
		 * 开始播放
		 */
		public void play() {
			AdLogger.verbose("NATIVE_AD", this + "play");
			// The auto-play flag is set for every renderer. Only renderers without video are shown
			// here, either directly on the main thread or posted to it.
			if (this.nativeRenderer != null) {
				// isHardwareAccelerated exists only from API level 11, Honeycomb, so the log line
				// is guarded.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					AdLogger.verbose("NATIVE_AD", this + "play, hardware acceleration: %s",
							String.valueOf(this.container.isHardwareAccelerated()));
				}

				this.nativeRenderer.setAutoPlay(true);
				if (!this.nativeRenderer.hasVideo()) {
					if (ViewUtils.isMainThread()) this.nativeRenderer.show();
					else if (this.handler != null) {
						this.handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									if (nativeRenderer != null) {
										nativeRenderer.show();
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

		public void onVisibilityChanged(int visibility) {

		}
		
		public void stop() {
			AdLogger.verbose("NATIVE_AD", this + "stop");
			if (this.nativeRenderer != null) {
				// Mirrors play: auto-play is cleared, and renderers without video are hidden on
				// the main thread.
				this.nativeRenderer.setAutoPlay(false);
				if (!this.nativeRenderer.hasVideo()) {
					if (ViewUtils.isMainThread()) this.nativeRenderer.hide();
					else if (this.handler != null) {
						this.handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									if (nativeRenderer != null) {
										nativeRenderer.hide();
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

		public boolean resize(int resizeCount) {
			AdLogger.verbose("NATIVE_AD",
					this + "resize width=" + resizeCount + " is null " + (this.nativeRenderer == null));
			boolean result = false;
			if (this.nativeRenderer != null) {
				// The count goes to the renderer unchanged, and the bounds are then refreshed from
				// the renderer's new layout size.
				this.nativeRenderer.resize(resizeCount);
				adRef.setBounds(
						new Rect(0, 0, this.nativeRenderer.getLayoutWidth(), this.nativeRenderer.getLayoutHeight()));
				result = true;
			}

			return result;
		}

		public void mute() {
			AdLogger.verbose("NATIVE_AD", this + "mute");
			if (this.nativeRenderer != null) {
				// Acts only when isMute would return false: it pauses the renderer and reports the
				// mute to the controller. unmute below is the reverse.
				if (!this.nativeRenderer.shouldAutoPrepare()) {
					this.nativeRenderer.onPause();
					if (this.adRef != null) {
						this.adRef.onMute(this.nativeRenderer.getRendererTag());
					}
				}
			}
		}

		public void unmute() {
			AdLogger.verbose("NATIVE_AD", this + "unmute");
			if (this.nativeRenderer != null) {
				if (this.nativeRenderer.shouldAutoPrepare()) {
					this.nativeRenderer.onPrepare();
					if (this.adRef != null) {
						this.adRef.onUnmute(this.nativeRenderer.getRendererTag());
					}
				}
			}
		}

		public boolean isMute() {
			AdLogger.verbose("NATIVE_AD", this + "isMute");
			// Reports muted when there is no renderer.
			return this.nativeRenderer == null ? true : this.nativeRenderer.shouldAutoPrepare();
		}

		public boolean isPlaying() {
			// Taken from the renderer's isReusable and false without a renderer. isAttachable
			// below likewise returns the renderer's isCached.
			return this.nativeRenderer != null ? this.nativeRenderer.isReusable() : false;
		}

		public boolean isAttachable() {
			boolean result = false;

			if (this.nativeRenderer != null) {
				result = this.nativeRenderer.isCached();
			}

			AdLogger.verbose("NATIVE_AD", this + "isAvailableAttachToWindow " + result);
			return result;
		}
		
		@Override
		public String toString() {
			// Used as the prefix of every log line in this class. C is true when the container or
			// its context is missing.
			StringBuilder res = new StringBuilder();
			res.append("MediaView ");
			res.append("pid["+processId+"]");
			res.append("tid["+Thread.currentThread().getId()+"]");
			res.append("Key["+this.createdTime+"]");
			res.append("Aid["+((this.adRef != null) ? this.adRef.getSlotId() : 0)+"]");
			res.append("V["+((this.adRef != null) ? this.adRef.isAvailable() : false)+"]");
			res.append("T["+((this.nativeRenderer != null) ? this.nativeRenderer.getRendererTag() : "-1")+"]");
			res.append("D["+this.destroyed+"]");
			res.append("S["+this.setCount+"]");
			res.append("P["+((this.nativeRenderer != null) ? this.nativeRenderer.getPlacementId() : "null")+"]");
			res.append("C["+(this.container == null || this.container.getContext() == null)+"]");
			res.append("R["+this.rendered+"]");
			res.append("=> ");
			
			return res.toString();
		}
	}

	/**
	 * Internal callback set. In this class its only implementation is the wrapper built in
	 * setAdListener, and both the controller and MediaView call through it.
	 */
	interface AdEventListener {

		void onAdLoaded();

		void onError(AdError error);

		void onAdClicked();

		void onAdImpression();

		void onAdMute();

		void onAdUnmute();

		void onVideoStart();

		void onVideoProgress(int arg0, int arg1);
		
		void onVideoEnd();

	}
}
