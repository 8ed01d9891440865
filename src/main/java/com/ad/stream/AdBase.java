/*
 * Holds the state of one placed ad (slot data, placement, token, tracker, view, flags) and turns
 * playback and interaction callbacks into tracking requests. Each on* hook passes through
 * fireEvent, fireEventAt and fireEventFor into trackEvent. trackEvent fills an AdRequest builder
 * from the shared fields and hands it to the tracker. The set of already fired events decides
 * whether a request counts as a first occurrence. The two static builders translate numeric
 * request results into AdError objects with readable messages. Subclasses must set tracker and
 * adPackage before any event hook runs, because trackEvent calls both without checking them.
 */
package com.ad.stream;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.a.d.engine.AdManager;
import com.a.d.engine.AdRequest;
import com.ad.stream.event.EventType;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.action.Action;
import com.ads.sdk.model.asset.Asset;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ad.stream.model.format.AdFormat;
import com.a.d.p.c.layouts.BaseAdView;
import com.ads.util.AdLogger;
import com.ads.util.FileStorage;
import com.torrobex.sdk.AdError;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AdBase {
	protected Context context = null;
	protected AdManager tracker = null;
	protected AdSlot adPackage = null;
	protected String placementId = null;
	protected String placementGroup = null;
	protected String token = null;
	protected String rootPath = null;
	/**
	 * Request type sent with every tracking request and request report; it starts at 1.
	 */
	protected int place = 1;
	protected Rect bounds = new Rect();
	/**
	 * Events fired at least once. An event's first firing is flagged as firstTime; later firings
	 * depend on the slot's repeatability rule.
	 */
	protected Set<EventType> trackedEvents = new HashSet<EventType>();
	protected WeakReference<View> viewRef = null;
	protected String sessionKey = "";
	protected BaseAdView adView = null;
	protected String appSession = null;
	protected int serialNo = -1;
	protected boolean finished = false;
	protected boolean dismissed = false;
	protected boolean rendered = false;
	protected boolean testMode = false;
	protected boolean enabled = true;
	protected int loopCount = 0;
	/**
	 * Process id captured at construction and shown only in toString.
	 */
	protected int processId = android.os.Process.myPid();

	// Known AdError codes are kept; anything else becomes a no-fill error (103).
	public static AdError buildRequestErrorCode(String placementId, int errorCode, boolean isTest) {
		placementId = (placementId == null) ? "null" : placementId;
		String testMode = (isTest) ? "Test " : "";

		String message;
		int code = errorCode;

		// Example: (p1, 100, true) gives code 100 and "Request Test AD(p1), Network Error". Codes
		// 105 and 106 have no case here, so they fall through to 103 like any other unknown code.
		switch (errorCode) {
			case 100:
				message = String.format("Request %sAD(%s), Network Error", testMode, placementId);
				break;
			case 101:
				message = String.format("Request %sAD(%s), Server Error", testMode, placementId);
				break;
			case 102:
				message = String.format("Request %sAD(%s), Internal Error", testMode, placementId);
				break;
			case 104:
				message = String.format("Request %sAD(%s), SDK Init Not Ready Error", testMode, placementId);
				break;
			case 107:
				message = String.format("Request %sAD(%s), Ad Not Serving Error", testMode, placementId);
				break;
			case 108:
				message = String.format("Request %sAD(%s), SDK hibernate", testMode, placementId);
				break;
			case 109:
				message = String.format("Request %sAD(%s), storage space not enough", testMode, placementId);
				break;
			case 110:
				message = String.format("Request %sAD(%s), context is null", testMode, placementId);
				break;
			case 111:
				message = String.format("Request %sAD(%s), AD render error", testMode, placementId);
				break;
			default:
				message = String.format("Request %sAD(%s), No Fill Error", testMode, placementId);
				code = 103;
				break;
		}

		AdError error = new AdError(code, message);
		return error;
	}

	// Maps a placement request status onto an AdError code and message.
	public static AdError buildRequestError(String placementId, int errorCode, long time, boolean isTest) {
		placementId = (placementId == null) ? "null" : placementId;
		String testMode = (isTest) ? "Test " : "";

		String message;
		int code;

		// The input here is a request status, not an AdError code. Example: (p1, 10, 250, false)
		// yields code 100 with "Request AD(p1)(250), Network Error". Statuses 4, 5 and 12 all
		// collapse into 104.
		switch (errorCode) {
			case 4:
			case 5:
			case 12:
				message = String.format("Request %sAD(%s)(%d), SDK Init Not Ready Error", testMode, placementId, time);
				code = 104;
				break;
			case 6:
				message = String.format("Request %sAD(%s)(%d), invalid placement", testMode, placementId, time);
				code = 106;
				break;
			case 8:
				message = String.format("Request %sAD(%s)(%d), SDK hibernate", testMode, placementId, time);
				code = 108;
				break;
			case 9:
				// Only this message words the time as a timeout duration; the other messages print
				// it in brackets after the placement.
				message = String.format("Request %sAD(%s), timeout for %d milliseconds", testMode, placementId, time);
				code = 105;
				break;
			case 10:
				message = String.format("Request %sAD(%s)(%d), Network Error", testMode, placementId, time);
				code = 100;
				break;
			case 11:
				message = String.format("Request %sAD(%s)(%d), Ad Not Serving Error", testMode, placementId, time);
				code = 107;
				break;
			case 13:
				message = String.format("Request %sAD(%s)(%d), storage space not enough", testMode, placementId, time);
				code = 109;
				break;
			case 15:
				message = String.format("Request %sAD(%s)(%d), internal error", testMode, placementId, time);
				code = 102;
				break;
			// Any status without a case, for example 7 or 14, yields no-fill code 103.
			default:
				message = String.format("Request %sAD(%s)(%d), No Fill Error", testMode, placementId, time);
				code = 103;
				break;
		}

		AdError error = new AdError(code, message);
		return error;
	}


	protected void onPrepare() {
		// no-op by default; subclasses may override
	}

	protected void onRelease() {
		// no-op by default; subclasses may override
	}

	/**
	 * Shortcut chain: the event is sent for every vendor ("*") at the current place, with no URLs
	 * and no error code.
	 */
	private boolean fireEvent(EventType event) {
		return fireEventAt(event, place);
	}

	private boolean fireEventAt(EventType event, int type) {
		return fireEventFor("*", event, type);
	}

	private boolean fireEventFor(String vendor, EventType event, int type) {
		return trackEvent(vendor, event, type, null, null);
	}

	/**
	 * Records first occurrences, then sends a request to the tracker on every call; the return
	 * value only says whether the tracker was told to count it. Example: a second PAUSE has
	 * firstTime false, and shouldTrack is true only if the slot marks PAUSE as repeatable.
	 */
	private boolean trackEvent(String vendor, EventType event, int type, List<String> urls, String errorCode) {
		boolean isFirstEvent = !trackedEvents.contains(event);

		if (isFirstEvent) {
			trackedEvents.add(event);
		}

		AdRequest.AdRequestBuilder builder = new AdRequest.AdRequestBuilder();
		builder.adSlot = adPackage;
		builder.requestType = place;
		builder.placementId = placementId;
		// With no ad view attached, renderer readiness is false, position and layout mode are -1,
		// and no pending event is attached.
		builder.rendererReady = (adView != null) ? adView.isRendererReady() : false;
		builder.vendor = vendor;
		builder.token = token;
		builder.firstTime = isFirstEvent;
		builder.shouldTrack = isFirstEvent || (adPackage.isRepeatable(event));
		builder.eventType = event;
		builder.urls = urls;
		builder.position = (adView != null) ? adView.getPosition() : -1;
		// layoutMode is filled from the view's duration value.
		builder.layoutMode = (adView != null) ? adView.getDuration() : -1;
		builder.extraInfo = adPackage.getExtraInfo();
		// The pending event is looked up under the vendor string joined directly to the event,
		// e.g. "*" followed by the event's text form.
		builder.pendingEvent = (adView != null) ? adView.pollEvent(vendor + event) : null;
		builder.extra = errorCode;

		tracker.trackEvent(token, builder);

		// whether this event has to be tracked
		return builder.shouldTrack;
	}

	/**
	 * False without slot data or when disabled; otherwise the tracker decides, keyed by placement
	 * and slot key.
	 */
	public boolean isAvailable() {
		return (adPackage == null || !enabled) ? false : tracker.isAdAvailable(placementId, adPackage.getKey());
	}

	public String getPlacementId() {
		return placementId;
	}

	public String getSessionId() {
		return (adPackage == null) ? null : adPackage.getKey();
	}

	public int getSlotId() {
		return (adPackage == null) ? 0 : adPackage.getId();
	}

	public int getPlace() {
		return place;
	}

	public String getToken() {
		return token;
	}

	public String getClickUrl() {
		if (adPackage != null) {
			Action act = adPackage.getAction("*", EventType.CLICK);
			return (act == null) ? null : act.getUrl();
		}

		return null;
	}

	public boolean isVideo() {
		return (adPackage == null) ? false : AdFormat.isVideo(adPackage.getFormat());
	}

	/**
	 * Returns 0 with a debug log when slot data or the stored context is missing; otherwise the
	 * slot computes its cache size from that context.
	 */
	public long getTotalFileSize() {
		if (adPackage == null) {
			AdLogger.debug("I2WAPI", "getTotalFileSize data is null");
			return 0;
		} else if (context == null) {
			AdLogger.debug("I2WAPI", "getTotalFileSize context is null");
			return 0;
		}

		return adPackage.computeCacheSize(context);
	}

	/**
	 * Uses the passed context, not the stored one. The cover asset must be an ImageAsset or the
	 * cast throws. No separator is inserted between the storage root path and the file name.
	 */
	public String getCoverUrl(Context context) {
		if (adPackage == null) {
			return null;
		}

		Asset asset = adPackage.getAsset(AssetType.COVER);

		if (asset == null) {
			return null;
		}

		String file_name = ((ImageAsset) asset).getFileName();
		return FileStorage.getInstance(context).getRootPath() + file_name;
	}

	/**
	 * Forwards a request outcome, with its start time, serial number and app session, to the
	 * tracker under the current token.
	 */
	protected void reportRequest(int result, long startTime, int serialNo, String appSession) {
		tracker.reportRequest(token, placementId, place, result, startTime, serialNo, appSession);
	}

	protected boolean onImpression(String key) {
		// The key is stored before firing so the tracking request carries it as its token.
		token = key;
		return fireEvent(EventType.IMPRESSION);
	}

	protected boolean onStart() {
		return fireEvent(EventType.START);
	}

	protected boolean onFirstQuartile() {
		return fireEvent(EventType.FIRST_QUARTILE);
	}

	protected boolean onMidpoint() {
		return fireEvent(EventType.MIDPOINT);
	}

	protected boolean onThirdQuartile() {
		return fireEvent(EventType.THIRD_QUARTILE);
	}

	protected boolean onComplete() {
		return fireEvent(EventType.COMPLETE);
	}

	protected boolean onPause() {
		return fireEvent(EventType.PAUSE);
	}

	protected boolean onResume() {
		return fireEvent(EventType.RESUME);
	}

	/**
	 * As with impressions, the key replaces the token before the event is sent. MUTE, UNMUTE,
	 * REPLAY and CLICK follow this pattern; the other hooks reuse the last stored token.
	 */
	protected boolean onMute(String key) {
		token = key;
		return fireEvent(EventType.MUTE);
	}

	protected boolean onUnmute(String key) {
		token = key;
		return fireEvent(EventType.UNMUTE);
	}

	protected boolean onReplay(String key) {
		token = key;
		return fireEvent(EventType.REPLAY);
	}

	/**
	 * CLICK_TRACKING is sent first and its result is discarded; the return value reflects the
	 * CLICK event only.
	 */
	protected boolean onClick(String key) {
		token = key;
		fireEvent(EventType.CLICK_TRACKING);
		return fireEvent(EventType.CLICK);
	}

	protected boolean onRewind() {
		return fireEvent(EventType.REWIND);
	}

	/**
	 * The error code travels in the request's extra field; vendor and place are the same defaults
	 * fireEvent uses.
	 */
	protected boolean onError(String errCode) {
		return trackEvent("*", EventType.AD_ERROR, place, null, errCode);
	}

	/**
	 * Progress tracker URLs are passed through as the request's URL list.
	 */
	protected boolean onProgress(List<String> trackers) {
		return trackEvent("*", EventType.PROGRESS, place, trackers, null);
	}

	/**
	 * Builds a log prefix ending in "=> " for a message to follow. It calls isAvailable, so
	 * logging an instance queries the tracker whenever slot data is present and the ad is enabled.
	 */
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("pid[").append(processId).append("]");
		buff.append("tid[").append(Thread.currentThread().getId()).append("]");
		buff.append("Key[").append(sessionKey).append("]");
		buff.append("Aid[").append(getSlotId()).append("]");
		buff.append("V[").append(isAvailable()).append("]");
		buff.append("T[").append(token).append("]");
		buff.append("F[").append(finished).append("]");
		buff.append("D[").append(dismissed).append("]");
		buff.append("L[").append(loopCount).append("]");
		buff.append("P[").append(placementId).append("]");
		buff.append("TM[").append(testMode).append("]");
		buff.append("C[").append((context == null)).append("]");
		buff.append("R[").append(rendered).append("]");
		buff.append("=> ");

		return buff.toString();
	}
}
