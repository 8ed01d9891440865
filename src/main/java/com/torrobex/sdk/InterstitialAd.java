/*
 * Interstitial ad that the app creates with a placement ID. The constructor builds a Handler on
 * the main looper and an InterstitialAdDelegate, and load, show, close, destroy, size and all
 * metadata getters forward to that delegate. loadAd records its timeout in loadTimeout before
 * loading. setAdListener wraps the app's InterstitialAdListener in a __InterstitialAdListener that
 * is handed to the delegate. Each wrapper method adds this ad as the first argument, then either
 * calls the app directly or posts to the main Handler, depending on loadTimeout and the current
 * thread, and catches and logs exceptions from app callbacks in both cases.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;

import com.ad.stream.InterstitialAdDelegate;
import com.torrobex.sdk.log.SdkLogger;

public class InterstitialAd extends Ad {

	/**
	 * Callbacks seen by the app; each one receives the InterstitialAd that fired it.
	 */
	public interface InterstitialAdListener {
		void onError(Ad ad, AdError error);

		void onAdLoaded(Ad ad);

		void onAdClicked(Ad ad);

		void onAdImpression(Ad ad);

		void onAdMute(Ad ad);

		void onAdUnmute(Ad ad);

		void onInterstitialDisplayed(Ad ad);

		void onInterstitialDismissed(Ad ad);

		void onVideoStart(Ad ad);

		void onVideoProgress(Ad ad, int curSec, int totalSec);

		void onVideoEnd(Ad ad);
	}

	/**
	 * Argument-free form that the delegate calls; setAdListener adapts it to
	 * InterstitialAdListener by adding this ad.
	 */
	public interface __InterstitialAdListener {
		void onError(AdError error);

		void onAdLoaded();

		void onAdClicked();

		void onAdImpression();

		void onAdMute();

		void onAdUnmute();

		void onInterstitialDisplayed();

		void onInterstitialDismissed();

		void onVideoStart();

		void onVideoProgress(int curSec, int totalSec);

		void onVideoEnd();
	}
	
    /**
     * Created in the constructor and assigned only there, so the forwarding methods assume it is
     * set.
     */
    private InterstitialAdDelegate delegate = null;
    
    private Context context = null;
    
    /**
     * Bound to the context's main looper; every listener callback that is not delivered directly
     * is posted here.
     */
    private Handler mainHandler = null;
    
	public InterstitialAd(final Context context, String placementId) {
		
		// Created from context first, so a null context fails here with NullPointerException
		// before any delegate exists.
		mainHandler = new Handler(context.getMainLooper());		

		delegate = new InterstitialAdDelegate(context, placementId);
		
		this.context = context;
	}

	public void loadAd() {

		// No timeout means loadTimeout becomes 0, which lets callbacks run directly when they
		// arrive on the main thread.
		loadAd(0);
	}

	public void loadAd(final long waitTimeout) {

		// Set before delegate.loadAd because callbacks fired during the load read loadTimeout to
		// choose between direct and posted delivery.
		loadTimeout = waitTimeout;
		
		delegate.loadAd(waitTimeout);
	}

	public void show() {
		
		delegate.show();
	}
	
	public void show(int enterAnimId, int exitAnimId) {
		
		// Set before show so the animation pair is in place when show runs.
		delegate.setAnimation(enterAnimId, exitAnimId);
		delegate.show();
	}
	
	public void close() {
		
		// Passes the stored context, which destroy sets to null, so a close after destroy hands
		// the delegate null.
		delegate.close(context);
	}
	
	public void destroy() {
		
		delegate.destroy();
		
		// Only the context reference is dropped; the delegate and mainHandler fields keep their
		// objects.
		context = null;
	}
	
	@Override
	public boolean hasVideoContent() {
		
        return delegate.hasVideoContent();
    }
	
	@Override
	public void setSize(Rect size) {
	    
		// Size is held by the delegate as bounds, and getSize returns whatever the delegate
		// reports.
		delegate.setBounds(size);
	}
	
	@Override
	public Rect getSize() {
		
		return delegate.getBounds();
	}

	public void setAutoCloseWhenEngaged(boolean close) {
		
		delegate.setAutoCloseWhenEngaged(close);
	}

	@Override
	public int getPlace() {
		
        return delegate.getPlace();
    }

	@Override
	public String getToken() {
		
        return delegate.getToken();
    }
	
	@Override
    public int getAdId() {
        
        return delegate.getAdId();
    }
	
	@Override
	public String getPlacement() {

		return delegate.getPlacementId();
	}

	@Override
	public String getCampaignId() {

		// The campaign ID reported to callers is the delegate's session ID.
		return delegate.getSessionId();
	}

	@Override
	public boolean isValid() {

		return delegate.isAvailable();
	}

	@Override
	public String getVideoCoverPath(Context context) {

		return (delegate != null) ? delegate.getCoverUrl(context) : null;
	}

	@Override
	public String getEngageUrl() {

		return delegate.getEngageUrl();
	}

	@Override
	public long getTotalFileSize() {

		return delegate.getTotalFileSize();
	}

	/**
	 * set AdListener; each callback is delivered directly or posted to the main thread.
	 * 
	 * @param listener
	 */
	public void setAdListener(final InterstitialAdListener listener) {
	    
	    // A null listener is passed through to the delegate as null rather than wrapped.
	    if (listener == null) {
	        
	        delegate.setAdListener(null);
	    }
	    else {
		
    		// The wrapper captures listener and this ad, and every method repeats one pattern: a
    		// direct call or a post, each inside try/catch.
    		__InterstitialAdListener l = new __InterstitialAdListener() {
    
    			@Override
    			public void onError(final AdError error) {
    
    				// Direct delivery on the calling thread happens only when the last load used
    				// timeout 0 and isOnMainThread() is true. Otherwise the call is posted to the main
    				// looper and runs later. The check is made per callback, so callbacks from one
    				// load can mix both paths.
    				if (loadTimeout == 0 && isOnMainThread()) {
    
    					try {
    						// The catch keeps an exception thrown by app code from reaching the
    						// delegate; the exception is only logged.
    						listener.onError(InterstitialAd.this, error);
    					} catch (Exception e) {
    						SdkLogger.logError(e);
    					}
    				} else {
    
    					// Posting defers the call to a later main-looper turn; error is final so
    					// the Runnable can capture it.
    					mainHandler.post(new Runnable() {
    
    						@Override
    						public void run() {
    
    							try {
    								listener.onError(InterstitialAd.this, error);
    							} catch (Exception e) {
    								SdkLogger.logError(e);
    							}
    						}
    					});
    				}
    			}
    
    			@Override
    			public void onAdLoaded() {
    				
    				// Example: after loadAd(3000), a load that finishes even on the main thread is
    				// posted, because loadTimeout is not 0.
    				if (loadTimeout == 0 && isOnMainThread()) {
    
    					try {
    						listener.onAdLoaded(InterstitialAd.this);
    					} catch (Exception e) {
    						SdkLogger.logError(e);
    					}
    				} else {
    
    					mainHandler.post(new Runnable() {
    
    						@Override
    						public void run() {
    
    							try {
    								listener.onAdLoaded(InterstitialAd.this);
    							} catch (Exception e) {
    								SdkLogger.logError(e);
    							}
    						}
    					});
    				}
    			}
    
    			@Override
    			public void onAdClicked() {

    				if (loadTimeout == 0 && isOnMainThread()) {
    
    					try {
    						// Clicks use the same loadTimeout test, so after a load with a
    						// timeout, later clicks are posted as well.
    						listener.onAdClicked(InterstitialAd.this);
    					} catch (Exception e) {
    						SdkLogger.logError(e);
    					}
    				} else {
    
    					mainHandler.post(new Runnable() {
    
    						@Override
    						public void run() {
    
    							try {
    								listener.onAdClicked(InterstitialAd.this);
    							} catch (Exception e) {
    								SdkLogger.logError(e);
    							}
    						}
    					});
    				}
    			}
    
    			@Override
    			public void onAdImpression() {

    				if (loadTimeout == 0 && isOnMainThread()) {
    
    					try {
    						// Exceptions from the app's impression handler are logged, not
    						// rethrown, on both paths.
    						listener.onAdImpression(InterstitialAd.this);
    					} catch (Exception e) {
    						SdkLogger.logError(e);
    					}
    				} else {
    
    					mainHandler.post(new Runnable() {
    
    						@Override
    						public void run() {
    
    							try {
    								listener.onAdImpression(InterstitialAd.this);
    							} catch (Exception e) {
    								SdkLogger.logError(e);
    							}
    						}
    					});
    				}
    			}
    
    			@Override
    			public void onAdMute() {

    				if (loadTimeout == 0 && isOnMainThread()) {
    
    					try {
    						listener.onAdMute(InterstitialAd.this);
    					} catch (Exception e) {
    						SdkLogger.logError(e);
    					}
    				} else {
    
    					mainHandler.post(new Runnable() {
    
    						@Override
    						public void run() {
    
    							try {
    								listener.onAdMute(InterstitialAd.this);
    							} catch (Exception e) {
    								SdkLogger.logError(e);
    							}
    						}
    					});
    				}
    			}
    
    			@Override
    			public void onAdUnmute() {
    
    				if (loadTimeout == 0 && isOnMainThread()) {
    
    					try {
    						listener.onAdUnmute(InterstitialAd.this);
    					} catch (Exception e) {
    						SdkLogger.logError(e);
    					}
    				} else {
    
    					mainHandler.post(new Runnable() {
    
    						@Override
    						public void run() {
    
    							try {
    								listener.onAdUnmute(InterstitialAd.this);
    							} catch (Exception e) {
    								SdkLogger.logError(e);
    							}
    						}
    					});
    				}
    			}
    
    			@Override
    			public void onInterstitialDisplayed() {

    				if (loadTimeout == 0 && isOnMainThread()) {
    
    					try {
    						// The displayed and dismissed callbacks follow the same rule, so with
    						// timeout 0 on the main thread they run before the delegate's call
    						// returns.
    						listener.onInterstitialDisplayed(InterstitialAd.this);
    					} catch (Exception e) {
    						SdkLogger.logError(e);
    					}
    				} else {
    
    					mainHandler.post(new Runnable() {
    
    						@Override
    						public void run() {
    
    							try {
    								listener.onInterstitialDisplayed(InterstitialAd.this);
    							} catch (Exception e) {
    								SdkLogger.logError(e);
    							}
    						}
    					});
    				}
    			}
    
    			@Override
    			public void onInterstitialDismissed() {

    				if (loadTimeout == 0 && isOnMainThread()) {
    
    					try {
    						listener.onInterstitialDismissed(InterstitialAd.this);
    					} catch (Exception e) {
    						SdkLogger.logError(e);
    					}
    				} else {
    
    					mainHandler.post(new Runnable() {
    
    						@Override
    						public void run() {
    
    							try {
    								listener.onInterstitialDismissed(InterstitialAd.this);
    							} catch (Exception e) {
    								SdkLogger.logError(e);
    							}
    						}
    					});
    				}
    			}
    
    			@Override
    			public void onVideoStart() {

    				if (loadTimeout == 0 && isOnMainThread()) {
    
    					try {
    						listener.onVideoStart(InterstitialAd.this);
    					} catch (Exception e) {
    						SdkLogger.logError(e);
    					}
    				} else {
    
    					mainHandler.post(new Runnable() {
    
    						@Override
    						public void run() {
    
    							try {
    								listener.onVideoStart(InterstitialAd.this);
    							} catch (Exception e) {
    								SdkLogger.logError(e);
    							}
    						}
    					});
    				}
    			}
    
    			@Override
    			public void onVideoProgress(final int curSec, final int totalSec) {

    				// curSec and totalSec are final so the posted Runnable can capture them; they
    				// reach the app unchanged.
    				if (loadTimeout == 0 && isOnMainThread()) {
    
    					try {
    						listener.onVideoProgress(InterstitialAd.this, curSec,
    								totalSec);
    					} catch (Exception e) {
    						SdkLogger.logError(e);
    					}
    				} else {
    
    					mainHandler.post(new Runnable() {
    
    						@Override
    						public void run() {
    
    							try {
    								// Example: progress 3 of 15 after loadAd(5000) is posted and
    								// later arrives as onVideoProgress(this, 3, 15).
    								listener.onVideoProgress(InterstitialAd.this,
    										curSec, totalSec);
    							} catch (Exception e) {
    								SdkLogger.logError(e);
    							}
    						}
    					});
    				}
    			}
    
    			@Override
    			public void onVideoEnd() {

    				if (loadTimeout == 0 && isOnMainThread()) {
    
    					// End of video follows the same path, and an exception in the app handler
    					// is logged on whichever thread runs it.
    					try {
    						listener.onVideoEnd(InterstitialAd.this);
    					} catch (Exception e) {
    						SdkLogger.logError(e);
    					}
    				} else {
    
    					mainHandler.post(new Runnable() {
    
    						@Override
    						public void run() {
    
    							try {
    								listener.onVideoEnd(InterstitialAd.this);
    							} catch (Exception e) {
    								SdkLogger.logError(e);
    							}
    						}
    					});
    				}
    			}
    		};
    
    		// The delegate receives only the wrapper, so every event passes through the delivery
    		// rule above.
    		delegate.setAdListener(l);
	    }
	}
}
