/*
 * Reads the VPAID asset's size, parameters, slot id, URL and skip offset in the constructor.
 * createAdView, which PlayableAdView.attachToLayout calls, builds a WebView and a VpaidPlayer;
 * this class then sets up the player layout and loads the creative. startAd starts playback, and
 * dismissAd and onDestroy stop it through stopAd. Player callbacks update ended, paused, position
 * and reachedSkipOffset and post view work to mainHandler, where a 100 ms visibility poll and a
 * 2500 ms stall watchdog keep the corner icon and ad info view hidden whenever the ad is inactive,
 * hidden or stalled. Anything that touches vpaidController requires createAdView to have run.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.config.AdConfig;
import com.a.d.engine.AdManager;
import com.ad.stream.event.EventType;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.VpaidAsset;
import com.ads.sdk.ui.view.AdImageView;
import com.ads.webview.VpaidListener;
import com.ads.webview.VpaidPlayer;
import com.lannetro.cache.WebViewHelper;
import com.ads.util.AdLogger;
import com.ads.util.StringUtils;

import org.json.JSONObject;

/**
 * Plays a VPAID creative inside a WebView through VpaidPlayer. Playback state lives in ended and
 * paused, and the corner icon and ad info view are shown only while the ad is active and not
 * hidden.
 */
public class SplashVpaidAdView extends PlayableAdView {
	/**
	 * Starts true, so stopAd before playback only hides the containers; startAd, onVideoStart and
	 * onPlaying set it false.
	 */
	private boolean ended = true;
	/**
	 * Guards startProgressTimer and stopProgressTimer so visibilityChecker is queued only once;
	 * the checker reposts only while this is true.
	 */
	private boolean timerRunning = false;
	/**
	 * Flipped by each onPaused callback; together with ended it makes up isInactive.
	 */
	private boolean paused = false;
	/**
	 * Set once the position reaches skipOffset so the offset actions run a single time; cleared
	 * again when the position drops below it.
	 */
	private boolean reachedSkipOffset = false;

	private WebView webView = null;
	private WebViewHelper webViewHelper = null;

	private VpaidPlayer vpaidController = null;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Position seen by the previous progressChecker run; a position unchanged between runs counts
	 * as a stall.
	 */
	private int lastPosition = 0;

	/**
	 * Filled from the VPAID asset; vpaidUrl may stay null even when the other two are set.
	 */
	private String vpaidUrl = null;
	private String vpaidParameters = null;
	private String vpaidSlotId = null;

	public SplashVpaidAdView(Context context, AdType type, AdSlot data, AdFactory.AdEventListener l) {
		super(context, type, data, l);

		// Without a VPAID asset vpaidParameters stays null, and attachToLayout then never loads
		// the creative.
		VpaidAsset vpaidAsset = (VpaidAsset) data.getAsset(AssetType.VPAID);
		if (vpaidAsset != null) {
			videoWidth = vpaidAsset.getWidth();
			videoHeight = vpaidAsset.getHeight();
			vpaidParameters = vpaidAsset.getParameters();
			vpaidSlotId = vpaidAsset.getSlotId();
			applySkipOffset(vpaidAsset.getSkipOffset());

			// Parameters and slot id default to empty strings so load never receives null for
			// them; vpaidUrl is not defaulted.
			vpaidParameters = vpaidParameters != null ? vpaidParameters : "";
			vpaidSlotId = vpaidSlotId != null ? vpaidSlotId : "";
			vpaidUrl = vpaidAsset.getUrl();
		}
	}

	@Override
	protected boolean hasCloseButton() {
		return false;
	}

	/**
	 * The stop sequence runs once per playback, guarded by ended, but the containers are hidden on
	 * every call.
	 */
	private void stopAd() {
		// ended is cleared only by startAd and the player's callbacks, all of which come after
		// createAdView, so vpaidController is set whenever this branch runs.
		if(!ended) {
			if(renderer != null)
				renderer.onStopped();

			if (countdown != null)
				countdown.pause();

			if(mainHandler != null)
				mainHandler.removeCallbacks(progressChecker);

			stopProgressTimer();
			// The player is only paused here; onDestroy stops it afterwards.
			vpaidController.pause();
			ended = true;
		}

		setContainerVisibility(View.GONE);
	}

	private boolean isInactive() {
		return ended || paused;
	}

	/**
	 * Removing before posting keeps a single visibilityChecker chain even if an earlier post is
	 * still queued.
	 */
	private void startProgressTimer() {
		if(!timerRunning) {
			mainHandler.removeCallbacks(visibilityChecker);
			timerRunning = true;
			mainHandler.post(visibilityChecker);
		}
	}

	private void stopProgressTimer() {
		if(timerRunning) {
			// Clearing the flag also stops a visibilityChecker run that is already in progress
			// from reposting.
			timerRunning = false;
			mainHandler.removeCallbacks(visibilityChecker);
		}
	}

	/**
	 * Only views whose visibility differs are touched, so this is cheap enough to call on every
	 * progress tick.
	 */
	private void setContainerVisibility(int visibility) {
		if (cornerIcon != null && cornerIcon.getVisibility() != visibility)
			cornerIcon.setVisibility(visibility);

		if (adInfoView != null && adInfoView.getVisibility() != visibility)
			adInfoView.setVisibility(visibility);
	}

	/**
	 * Pushes the offset to every receiver that exists; receivers that are still null are skipped,
	 * so callers apply it again once they exist.
	 */
	private void applySkipOffset(int skipOffset) {
		this.skipOffset = skipOffset;

		if(renderer != null)
			renderer.setDuration(this.skipOffset);
		if (countdown != null)
			countdown.setDuration(this.skipOffset);
		if (adInfoView != null)
			adInfoView.setDuration(this.skipOffset);
		if (vpaidController != null)
			vpaidController.updateDuration(this.skipOffset);
	}

	@Override
	protected View createAdView() {
		webViewHelper = new WebViewHelper();
		webView = new WebView(context);
		// Sized from width and height, which stay MATCH_PARENT unless a subclass sets them.
		webView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		webView.setId(10001);
		webView.setOnClickListener(clickListener);

		// Each VPAID event from the player arrives through this listener and is passed on to the
		// renderer, the countdown or the container visibility.
		vpaidController = new VpaidPlayer(mainHandler, webView, webViewHelper, silentStart, true, new VpaidListener() {
			@Override
			public void onDurationChanged(int skipOffset) {
				applySkipOffset(skipOffset);
			}

			@Override
			public void onVideoStart() {
				// started and ended change right away; the view work is posted to mainHandler so
				// it runs on that handler's thread.
				started = true;
				ended = false;

				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// State is checked again at run time because ended or paused can
								// change between the post and the run.
								if (isInactive()) {
									stopProgressTimer();
									setContainerVisibility(View.GONE);
								} else {
									if (renderer != null)
										renderer.reportVideoStart();

									if (hidden) {
										stopProgressTimer();
										setContainerVisibility(View.GONE);
									} else {
										startProgressTimer();
										setContainerVisibility(View.VISIBLE);
										// Restarting progressChecker 2500 ms out keeps only one
										// watchdog chain alive.
										mainHandler.removeCallbacks(progressChecker);
										mainHandler.postDelayed(progressChecker, 2500);
									}
								}
							} catch (Exception e) {
								AdLogger.error(e);
							}
						}
					});
				}
			}

			@Override
			public void onWatchedChanged(final int position) {

				SplashVpaidAdView.this.position = position;
				// Falling below the offset, for example after a seek back, re-arms the trigger.
				// With skipOffset 5, position 3 resets the flag, 5 fires the trigger once, and 6
				// does nothing.
				if (skipOffset > 0 && SplashVpaidAdView.this.position < skipOffset) {
					reachedSkipOffset = false;
				}

				if (isInactive()) {
					stopProgressTimer();
					setContainerVisibility(View.GONE);
				} else {
					if (renderer != null) {
						// The first progress marks the renderer started, unless the user has
						// already interacted.
						if (!renderer.isStarted() && !interacted)
							renderer.setStarted(true);

						renderer.onProgress(position);
					}

					if (countdown != null) {
						countdown.onProgress(position);
					}

					if (hidden) {
						stopProgressTimer();
						setContainerVisibility(View.GONE);
					} else {
						startProgressTimer();
						setContainerVisibility(View.VISIBLE);

						if (adInfoView != null) {
							// The ad info view follows progress only while it is visible.
							adInfoView.onProgress(position);
						}
					}
				}

				// Runs whether or not the view is active, so the offset is still reported while
				// paused or hidden.
				if (skipOffset > 0 &&
						!reachedSkipOffset &&
						SplashVpaidAdView.this.position >= skipOffset) {

					reachedSkipOffset = true;

					if (countdown != null) {
						countdown.pause();
					}

					if (renderer != null) {
						renderer.finishPlayback(skipOffset);
					}

					// isSkippable always returns false here, so reaching the offset marks the ad
					// completed and hides the containers.
					if (!isSkippable()) {
						completed = true;

						stopProgressTimer();
						setContainerVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onStopped() {
				// A stop from the player goes through the same once-per-playback guard as
				// dismissAd.
				stopAd();
			}

			@Override
			public void onPlaying() {
				// Unlike onVideoStart, this leaves started unchanged and reports no start; it
				// resumes the countdown and the renderer's volume timer.
				ended = false;

				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (isInactive()) {
									stopProgressTimer();
									setContainerVisibility(View.GONE);
								} else {
									if (renderer != null)
										renderer.startVolumeTimer();

									if (countdown != null)
										countdown.resume();

									if (hidden) {
										stopProgressTimer();
										setContainerVisibility(View.GONE);
									} else {
										startProgressTimer();
										setContainerVisibility(View.VISIBLE);
									}
								}
							} catch (Exception e) {
								AdLogger.error(e);
							}
						}
					});
				}
			}

			@Override
			public void onFirstQuartile() {
				if (renderer != null) {
					renderer.reportFirstQuartile();
				}
			}

			@Override
			public void onMidpoint() {
				if (renderer != null) {
					renderer.reportMidpoint();
				}
			}

			@Override
			public void onThirdQuartile() {
				if (renderer != null) {
					renderer.reportThirdQuartile();
				}
			}

			@Override
			public void onCompleted() {
				// completed is set at once; hiding and the completion report wait for the posted
				// runnable.
				completed = true;

				if(mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (!isSkippable()) {
									stopProgressTimer();
									setContainerVisibility(View.GONE);
								}

								if (renderer != null) {
									renderer.reportVideoComplete();
								}

							} catch (Exception e) {
								AdLogger.error(e);
							}
						}
					});
				}
			}

			@Override
			public void onImpression() {
				if (renderer != null) {
					renderer.reportImpression();
				}
			}

			@Override
			public void onPaused() {
				// Each callback flips the state, so it must arrive exactly once per pause or
				// resume.
				paused = !paused;

				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// A resume while hidden keeps the containers hidden and does not
								// call start.
								if (paused || hidden) {
									stopProgressTimer();
									setContainerVisibility(View.GONE);
								} else {
									startProgressTimer();
									setContainerVisibility(View.VISIBLE);
									// Leaving the pause also calls play on the controller.
									vpaidController.start();
								}

							} catch (Exception e) {
								AdLogger.error(e);
							}
						}
					});
				}
			}

			@Override
			public void onAdExpanded() {

				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// Expanding always hides the containers and stops the timer; a
								// later onPlaying or progress callback shows them again if the ad
								// is active and not hidden.
								stopProgressTimer();
								setContainerVisibility(View.GONE);
							} catch (Exception e) {
								AdLogger.error(e);
							}
						}
					});
				}
			}

			@Override
			public void onScriptLoaded() {
				// The ad is handed to AdManager once the player reports that its script has
				// loaded.
				AdManager.getInstance(context).scheduleAd(adData, 0);
			}

			@Override
			public void onAdClickThru(final String url, final String id, final boolean openLandingPage) {

				if (mainHandler != null) {
					if (AdConfig.DEBUG) {
						AdLogger.warn("Click playerHandles[" + openLandingPage + "]url[" + url + "]id[" + id + "]");
					}

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (renderer != null) {
									// The JSON travels with the queued click event. It is built
									// only when a renderer exists, so without one the click is
									// neither queued nor reported.
									JSONObject clickData = new JSONObject();
									clickData.put("shoudl_open_landing_page", openLandingPage);

									// The url key is added only when url is non-empty.
									if (!StringUtils.isEmpty(url)) {
										clickData.put("vpaid_url", url);
									}

									// The click event is queued under the "*" prefix before the
									// renderer is told the click was handled.
									queueEvent("*" + EventType.CLICK, clickData);
									renderer.reportClick();
								}
							} catch (Exception e) {
								AdLogger.error(e);
							}
						}
					});
				}
			}

			@Override
			public void onEventsReported(String id) {
				if (AdConfig.DEBUG) {
					AdLogger.warn("show "+id);
				}
				if (renderer != null) {
					// The reported id is passed through unchanged.
					renderer.onStatus(id);
				}
			}

			@Override
			public void onRenderError() {
				if (AdConfig.DEBUG) {
					AdLogger.warn("render ");
				}

				if (listener != null) {
					// Render errors go straight to the listener, not through the renderer.
					listener.onRenderError();
				}
			}
		});

		return webView;
	}

	@Override
	public void attachToLayout(RelativeLayout container) {
		// super.attachToLayout calls createAdView, so webView and vpaidController exist from here
		// on.
		super.attachToLayout(container);

		// The constructor applied the skip offset while vpaidController was still null from its
		// field initializer, so it is applied again here.
		vpaidController.setupLayout(context, createLayoutParams());
		applySkipOffset(skipOffset);
		// Containers start hidden; onVideoStart or onPlaying shows them once playback is active
		// and visible.
		setContainerVisibility(View.GONE);

		// Null only when the slot had no VPAID asset.
		if (vpaidParameters != null)
			vpaidController.load(vpaidUrl, vpaidParameters, vpaidSlotId);
	}

	@Override
	protected boolean isSkippable() {
		return false;
	}

	@Override
	protected boolean keepsScreenOn() {
		return true;
	}

	@Override
	protected RelativeLayout.LayoutParams createLayoutParams() {
		return new RelativeLayout.LayoutParams(width, height);
	}

	@Override
	public int getAdWidth() {
		// Example: width MATCH_PARENT and container params of 720 give 720; params of MATCH_PARENT
		// with a measured width of 1080 give 1080; with no fixed size and no measure yet, the
		// result is 0. This needs container, which attachToLayout sets.
		int adWidth = 0;

		// Falls back from the configured width to the container's layout width, then its measured
		// width, else 0. Only positive values count, so MATCH_PARENT (-1) and WRAP_CONTENT (-2)
		// are skipped.
		if (width > 0) {
			adWidth = width;
		} else if (container.getLayoutParams().width > 0) {
			adWidth = container.getLayoutParams().width;
		} else if (container.getMeasuredWidth() > 0) {
			adWidth = container.getMeasuredWidth();
		}
		return adWidth;
	}

	@Override
	public int getAdHeight() {
		int adHeight = 0;

		// Same fallback order as getAdWidth, applied to heights.
		if (height > 0) {
			adHeight = height;
		} else if (container.getLayoutParams().height > 0) {
			adHeight = container.getLayoutParams().height;
		} else if (container.getMeasuredHeight() > 0) {
			adHeight = container.getMeasuredHeight();
		}
		return adHeight;
	}

	@Override
	protected void updateVisibleRatio(int height) {
		// Hidden when less than half the height is on screen; 300 of 720 px gives 0.42, so hidden.
		// A zero provider height yields Infinity or NaN, neither below 0.5, so hidden stays false.
		// This only stops the timer; onWatchedChanged restarts it.
		hidden = (float)height / (float) sizeProvider.getScreenHeight() < 0.5f;

		if (hidden) {
			stopProgressTimer();
			setContainerVisibility(View.GONE);
		}
	}

	@Override
	protected void onShown() {

	}

	@Override
	public void onSizeChanged(int height) {
		super.onSizeChanged(height);
		// Visibility is recomputed first; the resize below runs only once the container and the
		// WebView exist.
		updateVisibleRatio(height);

		if (container != null && webView != null) {
			int w = getAdWidth();
			// The WebView gets a copy of the container's layout params, and the player is resized
			// to the ad's width in pixels.
			webView.setLayoutParams(new RelativeLayout.LayoutParams(container.getLayoutParams()));
			vpaidController.configureWebView(context, w);
		}
	}

	@Override
	protected ImageView getLogoView() {
		return null;
	}

	@Override
	protected AdImageView getAdInfoView() {
		return null;
	}

	@Override
	public void onMessage(String msg) {

	}

	@Override
	public void onPause() {
		super.onPause();
		// Audio is muted while paused and re-enabled in onResume.
		vpaidController.setMute(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		vpaidController.setMute(false);
	}

	@Override
	protected boolean isAutoClosable() {
		return false;
	}

	@Override
	protected void getVideoSize(int[] videoSize) {
		// Leaves videoSize untouched when there is no slot data or no VPAID asset.
		if (adData != null && adData.hasAsset(AssetType.VPAID)) {
			// Writes the width into index 0 and the height into index 1, so the array needs at
			// least two slots.
			VpaidAsset vpaidAsset = (VpaidAsset) adData.getAsset(AssetType.VPAID);
			videoSize[0] = vpaidAsset.getWidth();
			videoSize[1] = vpaidAsset.getHeight();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// stopAd runs first so the timer and watchdog callbacks are removed before the player
			// is released.
			stopAd();
			// Stops the player after stopAd has paused it.
			vpaidController.stop();

			if (webView != null) {
				// Unloads the creative before the WebView is handed to the helper for destruction.
				webView.loadUrl("about:blank");

				try {
					webViewHelper.destroyWebView(mainHandler, webView, new WebViewHelper.DestroyCallback() {
						@Override
						public void onDestroyed() {
							// webView and mainHandler are cleared only once the helper reports
							// destruction; exceptions from the helper are ignored.
							webView = null;
							mainHandler = null;
						}
					});
				} catch (Exception ig) {

				}
			}
		} catch (Throwable e) {
			AdLogger.error(e);
		}

		// Reached even if cleanup throws, since every Throwable is caught above.
		super.onDestroy();
	}

	@Override
	public boolean startAd() {
		// This local started shadows the field; in this class only onVideoStart sets the field.
		boolean started = false;
		
		if (super.startAd()) {
			started = true;

			if (renderer != null)
				renderer.attachWebView(webView);

			// ended is cleared before start, so a stop callback that arrives right away runs the
			// full stopAd sequence.
			ended = false;
			// Starts muted when silentStart is set; onResume unmutes later.
			vpaidController.setMute(silentStart);
			vpaidController.start();
		}

		return started;
	}

	@Override
	public boolean dismissAd() {
		boolean dismissed = false;

		if (super.dismissAd()) {
			dismissed = true;
			// Playback is stopped only after the base detach succeeded.
			stopAd();
		}

		return dismissed;
	}

	@Override
	public View getView() {
		return webView;
	}

	public static class SplashVpaidAdViewFactory implements AdFactory {

		@Override
		public BaseAdView createAd(Context context, AdType type, AdSlot data, AdFactory.AdEventListener l) {
			// Creates a new view on each call, so no state is shared between ads.
			return new SplashVpaidAdView(context, type, data, l);
		}
	}
	
	private Runnable visibilityChecker = new Runnable() {

		@Override
		public void run() {
			if(isInactive() || hidden) {
				setContainerVisibility(View.GONE);
			} else if(mainHandler != null && timerRunning) {
				// Polls every 100 ms while the timer runs; once the ad is inactive or hidden it
				// hides the containers and stops reposting.
				mainHandler.postDelayed(visibilityChecker, 100);
			}
		}
	};

	private Runnable progressChecker = new Runnable() {

		@Override
		public void run() {
			try {
				// Watchdog every 2500 ms. It keeps going while position differs from lastPosition,
				// which it then records, and the view is not hidden; otherwise it stops the timer
				// and hides the containers. It does nothing once ended.
				if (!ended) {
					// Example: position 7 and lastPosition 5 record 7 and repost. If the next run
					// still sees 7, playback counts as stalled, and the containers stay hidden
					// until a progress callback restarts the timer.
					if ((lastPosition != position) && !hidden) {
						lastPosition = position;
						mainHandler.postDelayed(progressChecker, 2500);
					} else {
						stopProgressTimer();
						setContainerVisibility(View.GONE);
					}
				}

			} catch (Exception e) {
				AdLogger.error(e);
			}
		}
	};
}
