/*
 * Drives a VPAID ad page inside an Android WebView and bridges its JavaScript to native callbacks.
 * The host calls setupLayout first, which sizes the view and registers this object as a JavaScript
 * interface, and then calls load to open the container page. The page calls back through the
 * @JavascriptInterface methods with window-loaded, event, duration and remaining-time updates, and
 * the player answers by loading javascript: URLs on the handler thread. Each AdEvent keeps a
 * status in eventStatus that only rises, and delayed EventTask checks raise a render error when a
 * stage does not arrive in time. On stop, finishTracking marks the events the watched time implies
 * and reports every status to the listener as one string.
 */
package com.ads.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ads.sdk.config.AdConfig;
import com.lannetro.cache.WebViewHelper;
import com.ads.util.AdLogger;
import com.ads.util.StringUtils;
import com.ads.util.ViewUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VpaidPlayer {
	
	/**
	 * Declaration order matters: reportEvents writes one status per constant in this order, so
	 * reordering or inserting constants changes the reported string.
	 */
	enum AdEvent {
		
		CONTAINER_LOADED,
		LOADED,
		STARTED,	
		IMPRESSION,
		VIDEO_START,
		FIRST_QUARTILE,
		MIDPOINT,
		THIRD_QUARTILE,
		COMPLETE,
		CLICK,
		AD_ERROR
	}
	
	private boolean autoPlay = true;
	private boolean allowSkip = true;
	/**
	 * Replaced in the constructor by autoPlay, so an autoplaying ad starts muted.
	 */
	private boolean muted = true;
	/**
	 * Set once the page reports its window loaded, and cleared by stop; scripts that call i2wAPI
	 * are sent only while it is true.
	 */
	private boolean windowLoaded = false;
	private boolean destroyed = false;
	private boolean started = false;
	private boolean completed = false;
	private boolean fullscreen = false;
	private boolean renderErrorSent = false;
	private boolean videoStartPending = false;
	private boolean finished = false;
	/**
	 * Set when remaining time drops below 5% of the duration; while set, a jump to 0 or back above
	 * 95% counts as completion.
	 */
	private boolean nearEnd = false;

	private Handler handler = null; 
	private WebView webView = null;
	private WebViewHelper settingsHelper = null;
	private String adParameters = "";
	private String extraData = "";
	/**
	 * -1 means no remaining-time update since the last setDuration; the VIDEO_START check treats
	 * that as playback never having begun.
	 */
	private int lastRemainingMs = -1;
	private int durationMs = 0;

	private int vpaidVersion = 2;
	
	// Highest status reported per event; 2 means the event has fired.
	private Map<AdEvent, Integer> eventStatus = new ConcurrentHashMap<AdEvent, Integer>();

	/**
	 * Delay in milliseconds before the CONTAINER_LOADED check fires if onWindowLoaded has not
	 * cancelled it.
	 */
	private long timeoutMs = 5000;

	/**
	 * Furthest playback position seen, in milliseconds; it only grows and drives the quartile
	 * marking in finishTracking.
	 */
	private int watchedMs = 0;

	private VpaidListener listener = null;
	
	/**
	 * Creates a player that drives the VPAID container in the given web view.
	 */
	public VpaidPlayer(Handler handler, WebView webView, WebViewHelper settingsHelper, boolean autoPlay, boolean allowSkip, VpaidListener listener) {
		this.handler = handler;
		this.webView = webView;
		this.settingsHelper = settingsHelper;
		
		this.autoPlay = autoPlay;
		this.allowSkip = allowSkip;
		this.muted = this.autoPlay;
		
		this.listener = listener;
		
		// Seeding every event with 0 lets isPending, finishTracking and reportEvents read a value
		// for every constant.
		AdEvent[] events = AdEvent.values();		
		for (AdEvent event : events) {
			recordStatus(event, 0);
		}
	}
	
	
	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
					break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Keeps the highest status ever recorded, so a status never drops; for example, recording 1
	 * after 2 leaves 2. Synchronized because it is called both from the JavaScript bridge via
	 * onStatus and from the handler thread.
	 */
	private synchronized void recordStatus(AdEvent event, int status) {
		Integer oldStatus = eventStatus.get(event);
		eventStatus.put(event, Math.max(status, oldStatus != null ? oldStatus : 0));
	}
	
	private void cancelTask(Runnable task) {
		if (handler != null) {
			handler.removeCallbacks(task);
		}
	}
	
	/**
	 * Removing first means each task is queued at most once, and rescheduling restarts its delay;
	 * nothing is scheduled after stop.
	 */
	private void scheduleTask(Runnable task, long delayMs) {
		if (!destroyed) {
			if (handler != null) {
				handler.removeCallbacks(task);
				handler.postDelayed(task, delayMs);
			}
		}
	}	
	
    /**
     * Posts the script so the WebView is touched only on the handler's thread. Failures are logged
     * and not rethrown, so callers cannot learn whether the script ran.
     */
    private void executeScript(String script_) {
        final String script = "javascript:" + script_;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(AdConfig.debugEnabled) {
                        AdLogger.warn(script);
                    }
                    webView.loadUrl(script);
                } catch(Throwable t) {
                    AdLogger.error(t);
                }
            }
        });
    }	
    
    /**
     * Returns the percent scale that fits the given width to the display width; for example, a
     * 1080 display and a width of 320 give 3.375, reported as 337.
     */
    private int computeScale(Context context, int width) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int displayWidth = wm.getDefaultDisplay().getWidth();
        double scale = new Double(displayWidth) / new Double(width); 
        return Double.valueOf(scale * 100).intValue();
    }
    
    /**
     * Only ever grows the duration; a smaller value is ignored.
     */
    public void updateDuration(int durationMs) {
    	this.durationMs = Math.max(this.durationMs, durationMs);
    }
    
    public void configureWebView(Context context, int width) {
        webView.setPadding(0, 0, 0, 0);        
        webView.setInitialScale(computeScale(context, width));
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);        
    }
    
    /**
     * Must run before load, since the interface registered here is visible only to pages loaded
     * after it is added.
     */
    public void setupLayout(Context context, RelativeLayout.LayoutParams layoutParams) {
    	webView.setLayoutParams(layoutParams);  
    	webView.setVerticalScrollBarEnabled(false);
    	webView.setHorizontalScrollBarEnabled(false);
    	
    	configureWebView(context, layoutParams.width);
    	
		// Below API 21 the view is made visible here explicitly.
		if (Build.VERSION.SDK_INT < 21) {
			webView.setVisibility(View.VISIBLE);
		}   
		if (Build.VERSION.SDK_INT >= 19) {
			// Remote content debugging needs both the SDK debug flag and a debuggable application.
			if (AdConfig.debugEnabled && 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				WebView.setWebContentsDebuggingEnabled(true); 
			}
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}
		
    	// Exposes every @JavascriptInterface method of this object to page scripts under the name
    	// cesdk.
    	webView.addJavascriptInterface(this, "cesdk");
    	webView.setWebChromeClient(new WebChromeClient() {
           @Override
           public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
              if(AdConfig.debugEnabled) {
                  AdLogger.warn("onConsoleMessage: [" + consoleMessage.lineNumber() + "] [" + consoleMessage.message() + "]");
               }
               return super.onConsoleMessage(consoleMessage);
           }
        });
    	
    	settingsHelper.applyDefaultSettings(webView.getSettings());
    	settingsHelper.allowFileAccess(webView.getSettings());
    }
    
    /**
     * Blank ad parameters fail at once with a render error and no page load. Otherwise
     * CONTAINER_LOADED is marked expected (status 1), and a check is armed that raises a render
     * error unless onWindowLoaded cancels it within timeoutMs.
     */
    public void load(String path, String adParameters, String extraData) {
		this.adParameters = adParameters;
		if (StringUtils.isBlank(this.adParameters)) {
			callbackRenderError();
			return;
		} 	
		this.extraData = extraData != null ? extraData : "";
		webView.loadUrl(path);
		recordStatus(AdEvent.CONTAINER_LOADED, 1);
		scheduleTask(containerLoadedCheck, timeoutMs);
    }
    
    /**
     * Before the window has loaded, this re-arms the container check, restarting its timeout,
     * instead of resuming the ad.
     */
    public void start() {
		if (!destroyed && !started) {
			started = true;
			if (windowLoaded) {
				executeScript("i2wAPI.triggerResume();"); 
			} else {
				scheduleTask(containerLoadedCheck, timeoutMs);
			}					
		}    	
    } 
    
    /**
     * Cancels all pending checks so a paused ad cannot time out into a render error.
     */
    public void pause() {
		if (!destroyed && started) {
			started = false;
			cancelChecks();	
			if (windowLoaded) {
				executeScript("i2wAPI.triggerPause();");
			}				
		}
    }
    
    /**
     * After this call the scheduling methods and most callbacks do nothing, and finishTracking
     * reports at most once.
     */
    public void stop() {
		windowLoaded = false;
		destroyed = true;
		cancelChecks();
		finishTracking();   	
    }
    
	/**
	 * The value is stored even before the window loads, so onWindowLoaded passes it to the page.
	 */
	public void setMute(boolean value) {
		muted = value;
		if (windowLoaded) {
			executeScript("i2wAPI.setMute(" + muted + ");");
		}
	}
	
    /**
     * True for every status other than 2, including 1, where the event was only expected.
     */
    public boolean isPending(AdEvent event) {
    	Integer status = eventStatus.get(event);
    	return status != 2;
	}    
    
    private void cancelChecks() {
    	if (handler != null) {
			handler.removeCallbacks(containerLoadedCheck);
			handler.removeCallbacks(loadedCheck);
			handler.removeCallbacks(startedCheck);
			handler.removeCallbacks(videoStartCheck);
		}
    }
    
    /**
     * Guarded so the listener hears completion once, whether it comes from AdVideoComplete or from
     * remaining-time tracking.
     */
    private void notifyCompleted() {
		if (!completed) {
			completed = true;
			if (listener != null) {
				listener.onCompleted();
			}
		}
    }
    
	/**
	 * Runs once. The watched fraction picks how many quartile events to mark as expected: 16000 of
	 * 30000 ms gives 16/30*4, which truncates to 2, so VIDEO_START, FIRST_QUARTILE and MIDPOINT
	 * get status 1, while a completed ad marks all five. Events that already fired keep status 2
	 * because of the max rule.
	 */
	private void finishTracking() {
		if (!finished) {
			finished = true;
			if (watchedMs > 0 && durationMs > 0) {
				AdEvent[] events = new AdEvent[] { AdEvent.VIDEO_START, AdEvent.FIRST_QUARTILE, AdEvent.MIDPOINT, AdEvent.THIRD_QUARTILE, AdEvent.COMPLETE };
				int start = 0;
				int end = Math.min(start + Float.valueOf(watchedMs / (float) durationMs * 4).intValue(), events.length - 1);
				if (completed) {
					end = events.length - 1;
				}
				for (int i = start; i <= end; i++) {
					recordStatus(events[i], 1);
				}			
			}
			// An impression is expected only when STARTED fired and some playback was seen.
			if (eventStatus.get(AdEvent.STARTED) == 2 && watchedMs > 0) {
				recordStatus(AdEvent.IMPRESSION, 1);
			} 
			// When AD_ERROR fired, the report is always sent.
			if (isPending(AdEvent.AD_ERROR)) {
				// Without an ad error, only report when some event is still at status 1.
				for (Integer status : eventStatus.values()) {
					if (status == 1) {
						reportEvents();
						return;
					}
				}
				return;
			} 
			reportEvents();
		}
	}	
	
	/**
	 * Builds one digit per event in enum order; for example, three fired stages and three expected
	 * events followed by zeros give 22211100000.
	 */
	private void reportEvents() {
		try {
			if (listener != null) {
				StringBuilder builder = new StringBuilder();
				for (AdEvent event : AdEvent.values()) {
					builder.append(eventStatus.get(event));
				}
				if (AdConfig.debugEnabled) {
					AdLogger.warn("event = " + builder.toString());
				}
				listener.onEventsReported(builder.toString());
			}
		} catch (Exception e) {
			AdLogger.error(e);
		}
	}	
	
	/**
	 * The page calls this on the bridge thread and native code calls it on the main thread; off
	 * the main thread the task is posted to the handler.
	 */
	@JavascriptInterface
    public void callbackRenderError() {
		if (!renderErrorSent) {
			if (ViewUtils.isMainThread()) {
				renderErrorTask.run();
			} else {
				if (handler != null) {
					handler.post(renderErrorTask);
				}
			}
		}
    }
	
	/**
	 * Fixed instances let removeCallbacks find and cancel exactly the pending check.
	 */
	private Runnable containerLoadedCheck = new EventTask(AdEvent.CONTAINER_LOADED);
	private Runnable loadedCheck = new EventTask(AdEvent.LOADED);
	private Runnable startedCheck = new EventTask(AdEvent.STARTED);
	private Runnable videoStartCheck = new EventTask(AdEvent.VIDEO_START);
	
	private Runnable renderErrorTask = new Runnable() {
		
		@Override
		public void run() {

            try {
                // Checked again here because two posts can be queued before the first one runs.
                if (!renderErrorSent) {
                    renderErrorSent = true;
                    if (listener != null) {
                        listener.onRenderError();
                    }
                }
            } catch (Exception e) {
                AdLogger.error(e);
            }
		}
	};
	
	@JavascriptInterface
	public boolean isDestroy() {
		return destroyed;
	}
	
	/**
	 * The name must match an AdEvent constant exactly; any other name makes valueOf throw.
	 */
	@JavascriptInterface
	public boolean isNotFire(String name) {
		return isPending(AdEvent.valueOf(name));
	}
	
	@JavascriptInterface
	public boolean isStarted() {
		return started;
	}
	
	/**
	 * Interface calls arrive off the UI thread, so the listener call is posted to the handler and
	 * dropped after stop.
	 */
	@JavascriptInterface
	public void onScriptLoaded() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(AdConfig.debugEnabled) {
						AdLogger.debug("onScriptLoaded IsDestroy = " + destroyed);
					}
					if (!destroyed) {
						if (listener != null) {
							listener.onScriptLoaded();
						}
					}	
				} catch (Throwable th) { 
					AdLogger.error(th); 
				} 
			}
		});
	}
	
	/**
	 * Marks the container as fired, stops its timeout and passes the skip, fullscreen and mute
	 * flags and the escaped parameters to the page.
	 */
	@JavascriptInterface
	public void onWindowLoaded() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(AdConfig.debugEnabled) {
						AdLogger.debug("onWindowLoaded IsDestroy = " + destroyed);
					}
					if (!destroyed) {
						recordStatus(AdEvent.CONTAINER_LOADED, 2);
						cancelTask(containerLoadedCheck);
						windowLoaded = true;
						executeScript(String.format("i2wAPI.onWindowLoaded(%s, %s, %s, '%s', '%s')", allowSkip, fullscreen, muted, escapeJsString(adParameters), escapeJsString(extraData)));
					}
				} catch (Throwable th) {
					AdLogger.error(th); 
				} 
			}
		});
	}

	/**
	 * When a check fires before stop, the three stage events raise a render error if still not at
	 * status 2. VIDEO_START times out only if no remaining-time update arrived since the last
	 * duration; other events do nothing.
	 */
	class EventTask implements Runnable {
		
		public AdEvent event = null;
		
		public EventTask(AdEvent event) {
			this.event = event;
		}

		@Override
		public void run() {
			try {
				boolean timedOut = false;
				if (!destroyed) {
					if (event != null) {
						switch (event) {
							case CONTAINER_LOADED :
							case LOADED :
							case STARTED :
								if (isPending(event)) {
									timedOut = true;
								}
								break;
								
							case VIDEO_START :
								timedOut = videoStartPending = (lastRemainingMs == -1);
								break;

							default :
								break;
						}
						if (timedOut) {
							if(AdConfig.debugEnabled) {
								AdLogger.warn("no " + event.toString());
							}
							callbackRenderError();
						}
					}
				}  
			} catch (Exception e) {
				AdLogger.error(e);
			}
		}
	}
	
	/**
	 * The page asks for a later check of a stage; the type is matched ignoring case, the delay is
	 * in milliseconds, and unknown types are ignored.
	 */
	@JavascriptInterface
	public void checkStatusLater(String type, long delay) {
		if (!StringUtils.isBlank(type)) {
			if(AdConfig.debugEnabled) {	
				AdLogger.warn("check " + type);
			}
			Runnable nextTask = null;
			if (type.equalsIgnoreCase("AdLoaded")) {
				nextTask = loadedCheck;
			} else if (type.equalsIgnoreCase("AdStarted")) {
				nextTask = startedCheck;
			} else if (type.equalsIgnoreCase("AdPlaying")) {
				nextTask = videoStartCheck;
			}
			if (nextTask != null) {
				scheduleTask(nextTask, delay);
			}
		}
	}
	
	/**
	 * Event names are matched case-sensitively here, unlike in checkStatusLater. Statuses are not
	 * changed here; they rise only through onStatus and the native paths.
	 */
	@JavascriptInterface
    public void onEvent(final String eventName) {		
		handler.post(new Runnable () {
		@Override
		public void run() {
			try {
				if (destroyed) {
					return;
				}
				if(AdConfig.debugEnabled) {
					AdLogger.warn("onEvent[" + eventName + "]");
				}
				if (eventName.equals("AdLoaded")) {
					cancelTask(loadedCheck);
				} else if (eventName.equals("AdStarted")) {
					cancelTask(startedCheck);
				} else if (eventName.equals("AdStopped")) {
					cancelChecks();
					if(listener != null) {
						listener.onStopped();
					}
				} else if (eventName.equals("AdPlaying")) {
					if(listener != null) {
						listener.onPlaying();
					}
				} else if (eventName.equals("AdPaused")) {
					nearEnd = false;
					cancelTask(videoStartCheck);					
					if(listener != null) {
						listener.onPaused();
					}
				} else if (eventName.equals("AdImpression")) {
					if(listener != null) {
						listener.onImpression();
					}	
				} else if (eventName.equals("AdVideoStart")) {
					onVideoStart();
				} else if (eventName.equals("AdVideoFirstQuartile")) {
					if(listener != null) {
						listener.onFirstQuartile();
					}	
				} else if (eventName.equals("AdVideoMidpoint")) {
					if(listener != null) {
						listener.onMidpoint();
					}	
				} else if (eventName.equals("AdVideoThirdQuartile")) {
					if(listener != null) {
						listener.onThirdQuartile();
					}	
				} else if (eventName.equals("AdVideoComplete")) {
					notifyCompleted();	
				}										
			} catch (Throwable th) {
				AdLogger.error(th);
			}
		}
		});
	}
	
	/**
	 * Reached both straight from the page on the bridge thread and through onEvent on the handler
	 * thread, so the listener may be called on either.
	 */
	@JavascriptInterface
	public void onVideoStart() {
		if (listener != null) {
			listener.onVideoStart();
		}
	}
	
	/**
	 * A 4500-character line without newlines is logged as 2000, 2000 and 500 characters; each
	 * newline starts a new chunk and is dropped.
	 */
	@JavascriptInterface
	public void log(String message) {
		if (AdConfig.debugEnabled) {
			if (message.length() < 2000) {
				AdLogger.warn(message);
			} else {
				// Long messages are logged line by line, in chunks of at most 2000 chars.
				int sep = '\n';
				int length = message.length();
				int index = 0;
				while (index < length) {
					int nextIndex = message.indexOf(sep, index);
					int endIndex = (nextIndex == -1) ? length : nextIndex;
					while (endIndex > index + 2000) {
						AdLogger.warn(message.substring(index, index + 2000));
						index += 2000;
					}
					AdLogger.warn(message.substring(index, endIndex));
					index = endIndex + 1;
				}
			}
		}
	}
	
	/**
	 * Forwarded on the calling thread without posting to the handler.
	 */
	@JavascriptInterface
	public void onAdClickThru(String url, String id, boolean isPopup) {
		if (listener != null) {
			listener.onAdClickThru(url, id, isPopup);
		}
	}
	
	/**
	 * Only cancels the timeouts; AD_ERROR changes status only through onStatus.
	 */
	@JavascriptInterface
	public void onAdError(String message) {	
		if(AdConfig.debugEnabled) {
			AdLogger.warn(message);
		}
		cancelChecks();
	}
	
	/**
	 * Forwards to the listener's onAdExpanded.
	 */
	@JavascriptInterface
	public void onAdExpended() {
		if (listener != null) {
			listener.onAdExpanded();
		}
	}
	
	@JavascriptInterface
	public void onAdSizeChange(int width, int height) {
		if(AdConfig.debugEnabled) {
			AdLogger.debug(String.format("onAdSizeChange(%d, %d)", width, height));
		}	
	}

	/**
	 * Raises a status with the max rule; an unknown name makes valueOf throw.
	 */
	@JavascriptInterface
	public void onStatus(String name, int status) {
		recordStatus(AdEvent.valueOf(name), status);
	}
	
	/**
	 * Converts seconds to milliseconds, so 30.5 becomes 30500, and overwrites the duration even
	 * when smaller, unlike updateDuration. Resetting lastRemainingMs makes the next update start a
	 * new baseline.
	 */
	@JavascriptInterface
	public void setDuration(final float duration) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if(AdConfig.debugEnabled) {
							AdLogger.debug(String.format("setDuration(%f)", duration));
						}
						durationMs = (int)(1000 * duration);
						lastRemainingMs = -1;
						if (listener != null) {
							listener.onDurationChanged(durationMs);
						}						
					} catch (Exception e) {
						AdLogger.error(e);
					}
				}
			});	
		}
	}	
	
	/**
	 * Negative times are ignored. Any valid update cancels the video-start check, and a remaining
	 * time longer than the known duration raises the duration. The first update after a reset
	 * takes the duration as its baseline, and unchanged values are skipped. Example with 30000 ms:
	 * 1.2 s gives 4%, which sets nearEnd; a later 0 then counts as completion.
	 */
	@JavascriptInterface
	public void onAdRemainingTimeChange(final float remainingTime) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if(!destroyed) {
							if (remainingTime < 0) {
								if (AdConfig.debugEnabled) {
									AdLogger.debug(String.format("remainingTime %f not valid", remainingTime));
								}
								return;
							}
							cancelTask(videoStartCheck);
							int remainingMs = (int)(1000 * remainingTime);
							if (durationMs < remainingMs) {
								durationMs = remainingMs;	
								if (listener != null) {
									listener.onDurationChanged(durationMs);
								}
							}
							if (lastRemainingMs == -1) {
								lastRemainingMs = durationMs;	
							}	
							int prevRemainingMs = lastRemainingMs;
					
							if (lastRemainingMs != remainingMs) {
								if(AdConfig.debugEnabled) {
									AdLogger.debug(String.format("onAdRemainingTimeChange from %d to %d", prevRemainingMs, remainingMs));
								}	
								lastRemainingMs = remainingMs;
								if (!completed) {
									if (durationMs > 0) {
										int percent = (int)((float)remainingMs / durationMs * 100);
										if (!nearEnd && percent < 5) {
											nearEnd = true;
										}
										if (nearEnd) {
											if ((lastRemainingMs == durationMs) || (lastRemainingMs == 0) || percent > 95) {
												notifyCompleted();
											}
											if(AdConfig.debugEnabled) {
												if (completed) {
													AdLogger.warn("completed");
												}
											}
										}					
									}
								}
								if (listener != null) {
									// Watched time is the duration minus the remaining time,
									// clamped at 0; the listener gets the current value, while the
									// field keeps the maximum.
									int watchedMs = durationMs - lastRemainingMs;
									if (watchedMs < 0) {
										watchedMs = 0;
									}
									if (VpaidPlayer.this.watchedMs < watchedMs) {
										VpaidPlayer.this.watchedMs = watchedMs;
									}
									listener.onWatchedChanged(watchedMs);
								}
							}
						}
					} catch (Exception e) {
						AdLogger.error(e);
					}
				}
			});	
		}
	}
	
	@JavascriptInterface
	public void onAdVolumeChange(double value) {
		if(AdConfig.debugEnabled) {
			AdLogger.debug(String.format("onAdVolumeChange(%s)", String.valueOf(value)));
		}
	}
	
	/**
	 * Only the part before the first dot is parsed, so 2.0 becomes 2; a non-numeric value is
	 * logged and the previous version is kept.
	 */
	@JavascriptInterface
	public void setVpaidVersion(String version) {
		try {
			if(AdConfig.debugEnabled) {
				AdLogger.warn("setVpaidVersion " + version);
			}
			if (version.indexOf('.') != -1) {
				version = version.substring(0, version.indexOf('.'));
			}
			vpaidVersion = Integer.parseInt(version);
		} catch (NumberFormatException e) {
			AdLogger.error(e);
		}
	}	
}
