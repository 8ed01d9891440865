/*
 * Loads and shows one interstitial ad for a placement. The constructor binds the AdManager tracker
 * and registers the placement. loadAd asks the PreloadManager for a slot, either synchronously or
 * through a callback, stores it in adPackage, and reports each outcome through reportRequest and
 * the listener. show() packs the slot and options into extras and starts InterstitialAdActivity,
 * whose InterstitialActivityDelegate reads them back; the listener is registered with AdManager
 * first so that activity can report to it. destroy() unregisters the listener and clears the
 * context, so later shows do nothing.
 */
package com.ad.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;

import com.a.d.engine.AdManager;
import com.a.d.engine.PreloadManager;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSlot;
import com.ads.util.AdLogger;
import com.ads.util.FileStorage;
import com.torrobex.sdk.ActivityType;
import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.InterstitialAdActivity;

public class InterstitialAdDelegate extends AdBase {
	
	/**
	 * Receives load results; show() also hands it to AdManager so the activity delegate can notify
	 * it.
	 */
	private InterstitialAd.__InterstitialAdListener adListener = null;
	
	/**
	 * Animation resource ids, used only once setAnimation has set hasAnimation.
	 */
	private int enterAnimId = -1;
	private int exitAnimId = -1;
	private boolean hasAnimation = false;
	private boolean autoCloseWhenEngaged = false;

	@SuppressWarnings("static-access")
	public InterstitialAdDelegate(Context context, String placementId) {
		this.context = context;
		this.rootPath = FileStorage.getInstance(context).getRootPath();
		this.tracker = AdManager.getInstance(context);
		this.placementId = placementId;
		
        final AdInfo infos = this.tracker.getAdInfo(placementId);
        if(infos != null){
        	this.placementGroup = infos.getGroupKey();
        }

		// Becomes the last part of every request id built in loadAd.
		this.place = 1;
		// Registration happens once per delegate, before any load.
		this.tracker.registerPlacement(placementId);
		this.sessionKey = this.tracker.getSessionKey();
		this.testMode = this.tracker.isTestMode();
		
		AdLogger.verbose("InterstitialAd_AD", "" + this + "Interstitial Ad init");
	}
	
	public void setAnimation(int enterAnimId, int exitAnimId){
		this.enterAnimId = enterAnimId;
		this.exitAnimId = exitAnimId;
		this.hasAnimation = true;
	}
	
	@SuppressWarnings("static-access")
	public void loadAd(final long timeout){
		// Cleared at the start of every load; each outcome path sets it back to true.
		this.finished = false;
		this.loopCount++;
		// The token is the session key at load time, and show() later sends it as TOKEN.
		this.token = this.tracker.getSessionKey();
		this.appSession = this.tracker.getAppSessionId();
		// Each load takes a new serial number, and every reportRequest of this attempt reuses it.
		this.serialNo = this.tracker.nextSerialNumber(placementId);
		
		AdLogger.verbose("InterstitialAd_AD", "" + this + "loadAd timeout=" + timeout);
		
		final long startTime = SystemClock.elapsedRealtime();
		// Checks run in order. A shut-down SDK gives 108 with no report. A missing context or
		// listener gives 110 (reported as 14). Guard time gives 103 (reported as 3). Only after
		// these checks is a request made.
		if(this.tracker.isShutDown()){
			this.finished = true;
			AdLogger.verbose("InterstitialAd_AD", "" + this + "sdk Hibernate");
			if(adListener != null){
				adListener.onError(buildRequestErrorCode(placementId, 108, this.testMode));
			}			
		}else if(this.context == null || adListener == null) {
			this.finished = true;
			reportRequest(14, startTime, serialNo, appSession);
			if(adListener != null){
				adListener.onError(buildRequestErrorCode(placementId, 110, this.testMode));
			}
		}else{
			if(this.tracker.isInGuardTime(placementId)){
				this.finished = true;
				AdLogger.verbose("InterstitialAd_AD", "" + this + "Request in guard time");
				reportRequest(3, startTime, serialNo, appSession);
				if(adListener != null){
					adListener.onError(buildRequestErrorCode(placementId, 103, this.testMode));
				}
			}else{
				// Example: session key "s1", placement "p9" and format 1 give "s1_p9_1".
				final String requestId = this.sessionKey + "_" + placementId + "_" + this.place;
				// A timeout of 0 loads synchronously on the calling thread, so onAdLoaded or
				// onError fires before loadAd returns.
				if (timeout == 0) {
					PreloadManager.ResultHolder resultHolder = new PreloadManager.ResultHolder();
					// On failure the slot is null and the status to report comes from
					// resultHolder.
					this.adPackage = this.tracker.getPreloadManager().loadAdSync(requestId, placementId, this.place, null, resultHolder);
					this.finished = true;
					if (this.adPackage != null) {
						AdLogger.verbose("InterstitialAd_AD", "" + this + "loadAd on ready");
						reportRequest(1, startTime, serialNo, appSession);
						// The outer branch already ruled out a null listener, so no check is
						// needed on this path.
						adListener.onAdLoaded();
					}else {
						AdLogger.verbose("InterstitialAd_AD", "" + this + "loadAd on failed , result: %d", resultHolder.status);
						reportRequest(resultHolder.status, startTime, serialNo, appSession);
						// The error carries a timeout of 0, matching the synchronous call.
						adListener.onError(buildRequestError(placementId, resultHolder.status, 0L, this.testMode));
					}
				} else {
					// The callback may come later; the same timeout is passed on and also goes
					// into any error built in onFailed.
					this.tracker.getPreloadManager().loadAd(requestId, this.placementId, this.place, new PreloadManager.AdCallback() {
	
						@Override public void onFailed(int result) {
							finished = true;
							AdLogger.verbose("InterstitialAd_AD", "" + InterstitialAdDelegate.this + "loadAd on failed , result: %d", result);
							reportRequest(result, startTime, serialNo, appSession);
							// Clears any slot from an earlier load, so after a failed reload
							// show() does nothing.
							adPackage = null;
							if(adListener != null){
								adListener.onError(buildRequestError(placementId, result, timeout, testMode));
							}
						}
	
						@Override
						public void onReady(AdSlot slot) {
							AdLogger.verbose("InterstitialAd_AD", "" + InterstitialAdDelegate.this + "loadAd on ready");
							finished = true;
							// destroy() may run while the load is pending, so the context and
							// listener are checked again here; if either is gone, the slot is
							// dropped and code 102 is sent to any listener that is still set.
							if(context == null || adListener == null) {
								AdLogger.verbose("InterstitialAd_AD", InterstitialAdDelegate.this + " ad was be destoryed" );
								reportRequest(7, startTime, serialNo, appSession);
								adPackage = null;
								if(adListener != null){
									adListener.onError(buildRequestErrorCode(placementId, 102, testMode));
								}
							}else{
								// Only from here on does show() have a slot to use.
								adPackage = slot;
								reportRequest(1, startTime, serialNo, appSession);
								adListener.onAdLoaded();
							}
						}
	
					}, null, timeout);
				}
			}
		}
	}
	

	/**
	 * The bounds are only stored here and read back by getBounds.
	 */
	public void setBounds(Rect r){
		this.bounds = r;
	}
	
	public void setAdListener(final InterstitialAd.__InterstitialAdListener listener) {
		AdLogger.verbose("InterstitialAd_AD", this + "setAdListener is null " + (listener == null));
		adListener = listener;
		// A listener attached after a load has finished is still told that the ad is ready.
		if(adPackage != null && adListener != null){
			adListener.onAdLoaded();
		}

	}

	public void setAutoCloseWhenEngaged(boolean isAutoClose){
		AdLogger.verbose("InterstitialAd_AD", this + "setAutoCloseWhenEngaged isAutoClose=" + isAutoClose);
		autoCloseWhenEngaged = isAutoClose;
	}
	
	public void close(Context context){
		AdLogger.verbose("InterstitialAd_AD", this + " close " + (context != null));
		if(context != null){
			// Failures are swallowed; a missing or already-finished activity must not break the
			// caller.
			try{
				// Finds the running ad activity through the same AdManager the activity delegate
				// registered with, and finishes it through the Controller interface.
				Object obj = AdManager.getInstance(context).getActivity();
				if (obj != null) {
					((AdActivity.Controller) obj).finish();
				}
			}catch(Exception e){
				// closing is best effort
			}
		}
	}
	
	public void show(){
		AdLogger.verbose("InterstitialAd_AD", this + " show " + (adPackage != null && context != null));
		// Does nothing until an ad has loaded, or after destroy().
		if(adPackage != null && context != null){
			if(adListener != null){
				// Registered before startActivity, because the activity delegate reads the
				// tracker's listeners in onCreate and keeps only the last one.
				AdManager.getInstance(context).registerListener(adListener);
			}
			
			final Intent intent = new Intent();
			intent.setClass(context, InterstitialAdActivity.class);
			// Starting an activity from a context that is not an Activity requires a new task.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
	
			Bundle b = new Bundle();
			// The activity type travels as its ordinal.
			b.putInt("ACTIVITY_TYPE", ActivityType.SINGLE_OFFER.ordinal());
			// The slot travels as its string form, and the activity rebuilds it with AdSlot.parse
			// on a JSONObject.
			b.putString("PROFILE", adPackage.toString());
			b.putString("PLACEMENT", placementId);
			b.putString("TOKEN", token);
			// Sent as 1 or 0, not as a boolean.
			b.putInt("IS_AUTO_CLOSE_WHEN_ENGAGED", (autoCloseWhenEngaged == true) ? 1 : 0);
			// An empty string stands in for a missing placement group, so the key is always present.
			b.putString("PLACEMENT_GROUP", (placementGroup != null) ? placementGroup : "");
			
			// ENTER_ANIM_ID goes into the extras only with an animation; the exit id is used only
			// in overridePendingTransition.
			if(hasAnimation){
				b.putInt("ENTER_ANIM_ID", enterAnimId);
				intent.putExtras(b);
				
				context.startActivity(intent);
				
				// overridePendingTransition must follow startActivity and exists only on Activity,
				// so other contexts get the default transition.
				if (context instanceof Activity) {
					((Activity) context).overridePendingTransition(this.enterAnimId, this.exitAnimId);
				}
			}else{
				intent.putExtras(b);
				context.startActivity(intent);
			}
		}
	}

	public void destroy() {
		AdLogger.verbose("InterstitialAd_AD", this + "destroy");
		if (context != null) {
			if(adListener != null){
				// Unregister before the context is cleared, because the AdManager lookup needs the
				// context.
				AdManager.getInstance(context).unregisterListener(adListener);
			}
			// With the context null, later show() calls do nothing and later loads report code
			// 110.
			context = null;
		}
	
		// The listener is dropped even when the context was already null, so later load outcomes
		// reach no one.
		adListener = null;
	}
	
	/**
	 * These getters return AdBase values under the names this delegate exposes.
	 */
	public boolean hasVideoContent(){
		return this.isVideo();
	}
	
	public int getAdId(){
		return this.getSlotId();
	}
	
	public String getEngageUrl(){
		return this.getClickUrl();
	}
	
	public Rect getBounds() {
		return this.bounds;
	}
}
