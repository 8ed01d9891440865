/*
 * Places ads into a scrolling list, tracking which list positions hold an ad and starting or
 * stopping ad views as they scroll in and out of sight. A caller asks for a view at a position,
 * and requestAdView does one of three things: it builds the view from an ad already placed there,
 * it fetches an ad profile at once (a blocking request, forced for a placement's first request),
 * or it starts a deferred request whose result comes back through onADLoaded or onFailed. insertAd
 * asks the registered listener where the ad should go, stores a holder under that final position,
 * advances the position manager's ad place and refreshes the visible ads. The locked flag allows
 * one request at a time: it is set before a request and cleared when a blocking request returns,
 * when a deferred result has been inserted, or when a deferred request fails. The scroll callbacks
 * keep the position manager's visible range current.
 */
package com.ad.stream;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;

import com.ads.sdk.config.AdConfig;
import com.a.d.engine.AdManager;
import com.ad.stream.event.EventType;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.action.Action;
import com.ads.sdk.model.asset.Asset;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ad.stream.model.format.AdFormat;
import com.a.d.p.c.layouts.AdPlayerFactory;
import com.a.d.p.c.layouts.BaseAdView;
import com.ads.util.AdLogger;
import com.ads.util.FileStorage;
import com.ads.util.ReflectionUtil;
import com.ads.util.StringUtils;
import com.torrobex.sdk.ADHelperListener;
import com.torrobex.sdk.Ad;
import com.torrobex.sdk.ContentView;
import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.StreamHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamAdHelper implements AbsListView.OnScrollListener, ADHelperListener {

	private boolean debugLog = false;
	/**
	 * Set once buildAdView has made its auto-play decision for the first ad placed, whether or not
	 * that ad actually started; only reset() clears it.
	 */
	private boolean autoPlayed = false;
	/**
	 * True while an ad request is in flight; requestAdView returns null instead of issuing another
	 * request until it clears.
	 */
	private boolean locked;
	private boolean paused = false;
	private boolean serving = false;
	
	private boolean videoAutoRepeat = true;

	/**
	 * Holders keyed by the final list position the listener chose, which is not always the
	 * position that was requested.
	 */
	private SparseArray<StreamHelper.ADHolder> addedAds = new SparseArray<StreamHelper.ADHolder>();
	private String[] allPlacements = null;
	private String helperKey = null;

	/**
	 * Position of the ad view most recently started; -1 means none, so the next startAdView call
	 * always starts its view.
	 */
	private int lastStartedPosition = -1;
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	
	/**
	 * Timeout of the latest deferred request, kept so onFailed can use it as the length of the
	 * error guard window.
	 */
	private long requestTimeout = 0;
	/**
	 * Wall-clock milliseconds before which deferred requests are skipped; for example, a failure
	 * at time t with a 5000 ms timeout blocks them until t+5000.
	 */
	private long errorGuardUntil = 0;
	
	private Context context = null;
	private Handler handler = null;

	private StreamHelper.IStreamPlacementConverter placementConverter = null;
	private StreamHelper.IStreamPositionManager positionManager = null;

	private StreamHelper.ADListener adListener = null;
	private StreamHelper.StreamHelperListener streamHelperListener = null;
	
	private StreamHelper helper = null;
	
	/**
	 * Consulted through ReflectionUtil.isSupported before calling setters and checks that may not
	 * be available.
	 */
	private Map<String, Set<String>> methodSettings = null;

	/**
	 * Ad handed to StreamHelperListener.onADLoaded; only the id, size, cover path, click URL and
	 * video flag come from the slot, while place, token, campaign and placement are 0 or null and
	 * isValid is always false.
	 */
	public static class StreamAd extends Ad {

		private AdSlot profile = null;
		private Rect size = new Rect();

		/**
		 * The size is the view's laid-out width and height anchored at 0,0; a null view leaves the
		 * empty Rect from the field initializer.
		 */
		public static StreamAd create(AdSlot profile, BaseAdView view) {
			StreamAd streamAd = new StreamAd(profile);
			if (view != null) {
				streamAd.setSize(new Rect(0, 0, view.getLayoutWidth(), view.getLayoutHeight()));
			}
			return streamAd;
		}

		private StreamAd(AdSlot profile) {
			this.profile = profile;
		}

		@Override
		public int getPlace() {
			return 0;
		}

		@Override
		public String getToken() {
			return null;
		}

		@Override
		public int getAdId() {
			return this.profile != null ? this.profile.getId() : 0;
		}

		@Override
		public String getCampaignId() {
			return null;
		}

		@Override
		public Rect getSize() {
			return this.size;
		}

		@Override
		public long getTotalFileSize() {
			return 0;
		}

		@Override
		public String getVideoCoverPath(Context context) {
			if (this.profile == null) {
				return null;
			}

			Asset asset = this.profile.getAsset(AssetType.COVER);
			if (asset == null) {
				return null;
			}

			// The cast assumes the COVER asset is an ImageAsset; the file name is appended to the
			// storage root path as-is.
			String coverImg = ((ImageAsset) asset).getFileName();
			return FileStorage.getInstance(context).getRootPath() + coverImg;
		}

		@Override
		public String getEngageUrl() {
			if (this.profile == null) {
				return null;
			}
			// The URL comes from the CLICK action found under the "*" key, and is null when there
			// is no such action.
			Action action = this.profile.getAction("*", EventType.CLICK);
			return (action == null) ? null : action.getUrl();
		}

		@Override
		public boolean hasVideoContent() {
			if (this.profile == null) {
				return false;
			}
			return AdFormat.isVideo(this.profile.getFormat());
		}

		@Override
		public boolean isValid() {
			return false;
		}

		@Override
		public String getPlacement() {
			return null;
		}

		@Override
		public void setSize(Rect size) {
			this.size = size;
		}
	}

	/**
	 * If both placementKey and streamIDs are null, init returns early, so context stays null and
	 * every readiness check fails.
	 */
	public StreamAdHelper(StreamHelper helper, Context context, String placementKey, String streamIDs) {
		init(helper, context, placementKey, streamIDs);
	}

	/**
	 * Needs a context and at least one listener. The StreamHelperListener is preferred and
	 * receives a StreamAd carrying the rendered size; the ADListener gets only the target index.
	 * The listener returns the final position, or -1 to decline. On success the holder is
	 * recorded, the ad place advances and the visible ads are refreshed.
	 */
	private int insertAd(RequestInfo info, AdSlot profile) {
		if (context == null || (adListener == null && streamHelperListener == null)) {
			if (debugLog) {
				AdLogger.warn(this + " null context or listener, ID[" + profile.getId() + "]");
			}
			return -1;
		}

		int targetPosition = this.positionManager.getTargetIndex(info);
		if (targetPosition == -1) {
			if (debugLog) {
				AdLogger.warn(this + " targetPosition non valid, ID[" + profile.getId() + "]" + info.toString());
			}
			return -1;
		}

		int finalPosition = -1;
		if (this.streamHelperListener != null) {
			// The view is built only so the StreamAd can carry its laid-out size at this card
			// width; the view that is shown is built later by buildAdView.
			BaseAdView view = AdPlayerFactory.forFormat(profile.getFormat()).createAd(this.context, AdType.STREAM, profile, null);
			if (view == null) {
				if (debugLog) {
					AdLogger.warn(this + " format not support, ID[" + profile.getId() + "]");
				}
				return -1;
			}
			view.setCardWidth(info.getWidth());
			Ad ad = StreamAdHelper.StreamAd.create(profile, view);
			finalPosition = this.streamHelperListener.onADLoaded(targetPosition, ad);
			view.destroy();
		} else if (this.adListener != null) {
			finalPosition = this.adListener.onADLoaded(targetPosition);
		} else {
			if (debugLog) {
				AdLogger.warn(this + " null listener, ID[" + profile.getId() + "]");
			}
			return -1;
		}

		if (finalPosition != -1) {
			findViewAndAdd(info, profile, finalPosition);
			// This runs after findViewAndAdd, so the holder keeps the place value from before the
			// increment: the first ad gets place 1, and the manager then moves to 2.
			this.positionManager.increaseAdPlace();
			refreshVisibleAds();
		}

		if (debugLog) {
			AdLogger.warn(this + " target[" + targetPosition + "]final[" + finalPosition + "] ID[" + profile.getId() + "] request:" + info.toString());
		}
		return finalPosition;
	}

	/**
	 * The per-placement last position recorded here drives frequency spacing in
	 * isOverLastAddPosition and getTargetIndex; any holder already stored at this position is
	 * replaced.
	 */
	private void findViewAndAdd(RequestInfo info, AdSlot profile, int position) {
		String pl = info.getPlacement();
		this.positionManager.setLastAddedPosition(pl, position);
		StreamHelper.ADHolder holder = new StreamHelper.ADHolder(
				profile,
				new StreamHelper.TransientProperties(pl, this.helperKey, info.getToken(), position, this.positionManager.getAdPlace()));
		this.addedAds.put(position, holder);
	}

	/**
	 * The checks run in a fixed order: readiness, serving range, an existing ad at this position,
	 * request info and placement, then the lock. A new request goes out only on a blocking first
	 * request or when the frequency spacing is met. Only the blocking path can return a freshly
	 * fetched ad; a deferred request returns null and the ad appears on a later call once
	 * inserted.
	 */
	private InstreamADView requestAdView(int position, int width, boolean hasBackground, long timeout, StreamHelper.StreamAdListener listener) {
		if (isNotReady()) {
			return null;
		}

		if (!this.positionManager.isInStreamServingRange(position)) {
			if (this.debugLog) AdLogger.warn(this + " not in serving range position[" + position + "]");
			return null;
		}

		// An ad already inserted at this position is rebuilt without any new request.
		InstreamADView view = buildAdView(position, width, hasBackground, listener);
		if (view != null) {
			return view;
		}

		RequestInfo info = this.placementConverter.getRequestInfo(position);
		if (info == null) {
			if (this.debugLog) AdLogger.warn(this + " return by null requestInfo[" + position + "]");
			return null;
		}

		String placement = info.getPlacement();
		if (placement == null) {
			if (this.debugLog) AdLogger.warn(this + " return by null placement[" + position + "]");
			return null;
		}

		// Raising the last visible position here makes a deferred target index start beyond the
		// position being asked for.
		if (this.positionManager.getLastVisiblePosition() < position) {
			this.positionManager.setLastVisiblePosition(position);
		}

		if (this.locked) {
			if (this.debugLog) AdLogger.warn(this + " return by IsProcess position[" + position + "]");
			return null;
		}

		if (this.positionManager.isFirstRequest(placement)) {
			info.setBlocking(true);
		}

		boolean blocking = info.isBlocking();
		// For example, with the last ad at 10 and a frequency of 5, positions from 15 on qualify;
		// with no ad yet (-1) the first eligible position is 4.
		if (blocking || this.positionManager.isOverLastAddPosition(placement, position, info.getPlacementServingFrequency())) {

			// The first-request flag is cleared before the guard-time check, so a request rejected
			// by the guard still ends the placement's forced blocking.
			this.positionManager.setFirstRequest(placement, false);
			if (I2WAPI.isRequestInGuardTime(this.context, placement)) {
				if (this.debugLog) AdLogger.warn(this + " return by isRequestInGuardTime[" + placement + "][" + position + "]");
				return null;
			}

			// A fresh token for each request; findViewAndAdd copies it into the holder's
			// properties.
			info.setToken(StringUtils.generateId());
			if (ReflectionUtil.isSupported(this.methodSettings, info.getClass(), ReflectionUtil.TYPE_REQUEST, "setWidth")) {
				info.setWidth(width);
				info.setHasBackground(hasBackground);
			}
			this.locked = true;
			if (blocking) {
				// The blocking call returns the profile directly, and it is inserted straight
				// away; if the listener places it at a different position, the lookup by the
				// requested position finds no holder and null comes back.
				AdSlot slot = (AdSlot) I2WAPI.requestADProfile(this.context, this.helperKey, placement, this.positionManager.getAdPlace());
				if (this.debugLog) AdLogger.warn(this + info.toString() + " request block ad, is get it[" + (slot != null) + "]");
				int insertPosition = (slot != null) ? insertAd(info, slot) : -1;
				this.locked = false;
				if (insertPosition != -1) {
					return buildAdView(position, width, hasBackground, listener);
				}
				return null;
			}

			// Inside the window after a failed deferred request, deferred requests are skipped,
			// and the lock set just above must be released here.
			if (System.currentTimeMillis() < errorGuardUntil) {
				if (this.debugLog) AdLogger.warn(this + "skip request defer ad position[" + placement + "][" + position + "] for error guard time");
				this.locked = false;
				return null;
			}
			
			if (this.debugLog) AdLogger.warn(this + info.toString() + " request defer ad position[" + position + "]");
			requestTimeout = timeout;
			// The result comes back asynchronously through onADLoaded or onFailed, each of which
			// releases the lock.
			I2WAPI.requestADProfile(this.context, this.helperKey, placement, this.positionManager.getAdPlace(), this, timeout, info);
		}
		return null;
	}
	
	/**
	 * A new InstreamADView is created on every call from the stored holder; with no holder at this
	 * position the result is null.
	 */
	private InstreamADView buildAdView(int position, int width, boolean hasBackground, StreamHelper.StreamAdListener listener) {
		StreamHelper.ADHolder holder = this.addedAds.get(position);
		if (holder == null) {
			return null;
		}
		
		// Apply the auto-repeat setting only where the SDK supports it
		if (ReflectionUtil.isSupported(this.methodSettings, holder.mProps.getClass(), ReflectionUtil.TYPE_PROPERTIES, "setIsVideoAutoRepeat")) {
			holder.mProps.setIsVideoAutoRepeat(videoAutoRepeat);
		}
		
		InstreamADView view = StreamViewHelper.createAdView(
				this.context,
				holder.mProps.getPlace(), 
				holder.mProps.getPlacement(), 
				this.helperKey, 
				holder.mProfile, 
				holder.mProps, 
				position, 
				width,
				hasBackground);
		
		// Views that cannot be attached to a window are not returned
		if (ReflectionUtil.isSupported(this.methodSettings, view.getClass(), ReflectionUtil.TYPE_VIEW, "isAvailableAttachToWindow") && !view.isAvailableAttachToWindow()) {
			return null;
		}

		// Only the first ad placed in the stream is started automatically, once
		if (StreamViewHelper.isAutoPlayEnabled(this.context, this.helper) && !this.autoPlayed && holder.mProps.getPlace() == 1) {
			if (this.paused != true && this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// The ad starts only when not paused, not scrolling, and either no visible range
				// is known yet or the position is no further down than the last visible one.
				if (this.positionManager.getLastVisiblePosition() == -1 || position <= this.positionManager.getLastVisiblePosition()) {
					startAdView(view);
				}
			}
			this.autoPlayed = true;
		}
		return view;
	}

	/**
	 * Skipping a repeat of the last started position stops repeated refreshes from restarting a
	 * view that is already playing; setting lastStartedPosition to -1 allows the restart.
	 */
	private void startAdView(InstreamADView adView) {
		if (adView.getProps().getPosition() != this.lastStartedPosition) {
			this.lastStartedPosition = adView.getProps().getPosition();
			adView.start();
		}
	}

	/**
	 * placementKey takes priority over streamIDs; an early return leaves context, handler and
	 * positionManager null.
	 */
	private void init(StreamHelper helper, Context context, String placementKey, String streamIDs) {

		if (placementKey != null) {
			this.placementConverter = new PlacementConfig(context, placementKey);
		} else if (streamIDs != null) {
			this.placementConverter = new ListPlacementConverter(context, streamIDs);
		} else {
			return;
		}

		this.debugLog = AdConfig.DEBUG;
		this.context = context;
		// Bound to the main looper so onADLoaded can hand insertAd to it.
		this.handler = new Handler(this.context.getMainLooper());
		this.positionManager = new StreamPositionManager();
		this.methodSettings = AdManager.getInstance(context).getMethodSettings();
		this.helper = helper;
		reset();
	}

	/**
	 * Clears started and added state, then reloads the helper key, placement list and serving
	 * range from the converter into the position manager, and re-reads whether ads are being
	 * served.
	 */
	private void reset() {
		this.autoPlayed = false;
		this.lastStartedPosition = -1;
		
		if (this.addedAds != null) {
			this.addedAds.clear();
		}

		int minimumServingPosition = 2;
		int maximumServingPosition = 1000000;
		if (this.placementConverter != null) {
			this.helperKey = this.placementConverter.createHelperKey();
			this.allPlacements = this.placementConverter.getAllPlacements();
			minimumServingPosition = this.placementConverter.getStreamMinimumServingPosition();
			maximumServingPosition = this.placementConverter.getStreamMaximumServingPosition();
		}

		if (this.positionManager != null) {
			this.positionManager.setStreamMinimumServingPosition(minimumServingPosition);
			this.positionManager.setStreamMaximumServingPosition(maximumServingPosition);
			this.positionManager.resetPosition();
		}

		this.serving = I2WAPI.isAdServing(this.context);
		StreamViewHelper.resetHelper(this.context, this.helper);
		// The lock is released so a reset made while a request is in flight does not block later
		// requests.
		this.locked = false;
	}

	/**
	 * Runs only while idle with auto-play enabled. Views outside the visible range are stopped.
	 * Among the visible views only the first one with video is started; later video views are
	 * stopped and non-video views are started. For example, visible video A, image B and video C
	 * leave A and B started and C stopped. Each gets onShow, but while paused nothing is started
	 * or shown.
	 */
	private void refreshVisibleAds() {
		if (this.scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			return;
		}

		if (!StreamViewHelper.isAutoPlayEnabled(this.context, this.helper)) {
			return;
		}

		int first = this.positionManager.getFirstVisiblePosition();
		int last = this.positionManager.getLastVisiblePosition();

		I2WAPI.stopInvisibleStreamViews(this.context, this.helperKey, first, last);

		List<InstreamADView> allAdViews = I2WAPI.getVisibleStreamView(this.context, this.helperKey, first, last);
		if (allAdViews != null && !this.paused) {
			boolean videoAutoPlayed = false;
			for (InstreamADView adView : allAdViews) {
				if (adView.hasVideoContent()) {
					if (!videoAutoPlayed) {
						videoAutoPlayed = true;
						startAdView(adView);
					} else {
						adView.stop();
					}
				} else {
					startAdView(adView);
				}
				adView.onShow();
			}
		}

		// With no visible ads, the started position is forgotten so an ad reappearing at the same
		// position is started again.
		if (allAdViews == null || allAdViews.size() == 0) {
			this.lastStartedPosition = -1;
		}
	}

	/**
	 * Checks run in order and only the first failing reason is logged; a released helper fails the
	 * first check because context is null.
	 */
	private boolean isNotReady() {
		boolean isNotReady = true;
		if (!this.serving || this.context == null) {
			if (this.debugLog) AdLogger.warn(this + " !mServing || mContext == null");
		} else if (this.allPlacements == null) {
			if (this.debugLog) AdLogger.warn(this + " allPlacements == null");
		} else if (this.positionManager == null) {
			if (this.debugLog) AdLogger.warn(this + " positionManager == null");
		} else {
			isNotReady = false;
		}
		return isNotReady;
	}

	/**
	 * Overloads without a timeout use 5000 ms, and overloads without a width pass
	 * Integer.MIN_VALUE through to the request and the view.
	 */
	public View getAdView(int position, int width) {
		return requestAdView(position, width, true, 5_000, null);
	}

	public View getAdViewWithTimeout(int position, int width, long timeout) {
		return requestAdView(position, width, true, timeout, null);
	}

	public View getAdViewWithListener(int position, int width, StreamHelper.StreamAdListener listener) {
		return requestAdView(position, width, true, 5_000, listener);
	}

	public View getAdViewAtWithTimeout(int position, long timeout) {
		return requestAdView(position, Integer.MIN_VALUE, true, timeout, null);
	}

	public View getAdViewAtWithListener(int position, StreamHelper.StreamAdListener listener) {
		return requestAdView(position, Integer.MIN_VALUE, true, 5_000, listener);
	}

	public View getAdViewWithBackground(int position, boolean hasBackground) {
		return requestAdView(position, Integer.MIN_VALUE, hasBackground, 5_000, null);
	}

	public View getAdViewWithBackgroundTimeout(int position, boolean hasBackground, long timeout) {
		return requestAdView(position, Integer.MIN_VALUE, hasBackground, timeout, null);
	}

	/**
	 * Clearing context makes pause, resume, registerAds, clearAds and insertAd return early
	 * afterwards; helperKey and the added ads are kept.
	 */
	public void release() {
		StreamViewHelper.releaseHelper(this.context, this.helper);
		this.context = null;
		this.adListener = null;
		this.streamHelperListener = null;
	}

	public void setAdListener(StreamHelper.ADListener listener) {
		this.adListener = listener;
		I2WAPI.registerStreamHelper(this.context, this.helper);
	}

	/**
	 * When both listeners are set, insertAd uses this one and ignores the ADListener.
	 */
	public void setStreamHelperListener(StreamHelper.StreamHelperListener listener) {
		this.streamHelperListener = listener;
		I2WAPI.registerStreamHelper(this.context, this.helper);
	}

	public void setVideoAutoRepeat(boolean autoRepeat) {
		this.videoAutoRepeat = autoRepeat;
	}

	public boolean hasAdAt(int position) {
		StreamHelper.ADHolder holder = this.addedAds.get(position);
		return holder != null;
	}

	/**
	 * True for InstreamADView or ContentView instances; a null view gives false because instanceof
	 * is false for null.
	 */
	public boolean isAdView(View view) {
		return (view != null && (view instanceof InstreamADView) || (view instanceof ContentView));
	}

	public View getAdViewAt(int position) {
		return requestAdView(position, Integer.MIN_VALUE, true, 5_000, null);
	}

	public String getHelperKey() {
		return this.helperKey;
	}

	/**
	 * -1 when ads are not being served or the helper has been released; otherwise the SDK decides
	 * from the helper key.
	 */
	public int getItemViewType(int position) {
		if (!this.serving || this.context == null) {
			return -1;
		}
		return I2WAPI.getItemViewType(this.context, this.helperKey, position);
	}

	/**
	 * SparseArray keys are kept sorted, so the positions come back in ascending order.
	 */
	public List<Integer> getAddedAdPositions() {
		List<Integer> addedPositions = new ArrayList<Integer>();
		for (int i = 0;i < this.addedAds.size();i ++) {
			addedPositions.add(this.addedAds.keyAt(i));
		}
		return addedPositions;
	}

	/**
	 * The paused flag blocks starting in buildAdView and refreshVisibleAds and stops onShow during
	 * scrolling; views are stopped only when auto-play is enabled.
	 */
	public void pause() {
		if (this.context == null) {
			return;
		}
		
		this.paused = true;
		this.lastStartedPosition = -1;
		
		if (StreamViewHelper.isAutoPlayEnabled(this.context, this.helper)) {
			StreamViewHelper.stopStreamViews(this.context, this.helperKey);
		}
	}

	/**
	 * refreshAds still checks readiness before restarting the visible ads.
	 */
	public void resume() {
		if (this.context == null) {
			return;
		}
		
		this.paused = false;
		if (StreamViewHelper.isAutoPlayEnabled(this.context, this.helper)) {
			refreshAds();
		}
	}

	public void clearStartedPosition() {
		this.lastStartedPosition = -1;
	}

	/**
	 * Needs the placement list loaded by init, so it does nothing on a helper that was never
	 * initialized or has been released.
	 */
	public void registerAds() {
		if (this.context == null || this.allPlacements == null) {
			return;
		}
		
		StreamViewHelper.registerPlacements(this.context, this.allPlacements);
		StreamViewHelper.registerHelper(this.context, this.helper);
	}

	public void refreshAds() {
		if (!isNotReady()) {
			refreshVisibleAds();
		}
	}

	/**
	 * Resets the SDK's stream ads for this key but leaves the local holders and positions
	 * untouched.
	 */
	public void recreate() {
		if (this.debugLog) AdLogger.debug(this + " onRecreate");
		I2WAPI.resetStreamAd(this.context, this.helperKey);
	}

	/**
	 * After releasing and clearing the SDK side, reset reloads the key, placements, range and
	 * serving flag and clears local positions.
	 */
	public void clearAds() {
		if (this.debugLog) AdLogger.warn(this + " clearAddedAd");
		if (this.context == null) {
			return;
		}
		
		StreamViewHelper.releaseHelper(this.context, this.helper);
		StreamViewHelper.clearStreamAds(this.context, this.helperKey);
		reset();
	}

	/**
	 * Only local state is cleared; the position manager keeps its last added positions and ad
	 * place, so frequency spacing still counts from the earlier ads.
	 */
	public void resetAddedAds() {
		this.lastStartedPosition = -1;
		if (this.addedAds != null) {
			this.addedAds.clear();
		}
	}

	/**
	 * Results with no handler, no key, or a key other than this helper's are dropped and the lock
	 * is released at once; otherwise the insert is posted to the main looper, and the lock is
	 * released only after the insert has run.
	 */
	@Override
	public void onADLoaded(final String requestKey, final Object adObj, final RequestInfo info) {
		if (this.handler == null || this.helperKey == null || requestKey == null) {
			this.locked = false;
			return;
		}

		if (!this.helperKey.equals(requestKey)) {
			this.locked = false;
			if (this.debugLog) AdLogger.warn(this + " mHelperKey[" + this.helperKey + "] not equals[" + requestKey + "]");
			return;
		}

		this.handler.post(new Runnable() {

			public void run() {
				insertAd(info, (AdSlot) adObj);
				StreamAdHelper.this.locked = false;
			}
		});
	}

	@Override
	public void onFailed(Object adObj, int error) {
		// The guard window equals the timeout of the latest deferred request; with a timeout of 0
		// no requests are skipped.
		this.errorGuardUntil = System.currentTimeMillis() + this.requestTimeout;
		this.locked = false;
		if (this.debugLog) AdLogger.warn(this + " onFailed - " + error);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (isNotReady()) {
			return;
		}

		if (visibleItemCount > 0) {
			this.positionManager.setFirstVisiblePosition(firstVisibleItem);
			this.positionManager.setLastVisiblePosition(firstVisibleItem + visibleItemCount - 1);
		} else {
			this.positionManager.setFirstVisiblePosition(this.positionManager.getLastVisiblePosition() - 1);
		}

		if (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			refreshVisibleAds();
			
		} else if (!this.paused) {
			List<InstreamADView> allAdViews = I2WAPI.getVisibleStreamView(this.context, this.helperKey, this.positionManager.getFirstVisiblePosition(),
					this.positionManager.getLastVisiblePosition());

			if (allAdViews != null) {
				for (InstreamADView view1 : allAdViews) {
	                if (view1 != null) {
	                	view1.onShow();
	                }
	            }
		    }
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The new state is stored before refreshAds, so a change to idle starts the visible ads
		// immediately.
		this.scrollState = scrollState;
		refreshAds();
	}

	/**
	 * Every log line in this class prefixes itself with this key, lock and position summary.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(this.helperKey).append("]");
		sb.append("lock[").append(this.locked).append("]");
		if (this.positionManager != null) {
			sb.append(this.positionManager.toString());
		}
		if (this.placementConverter != null) {
			sb.append(this.placementConverter.toString());
		}
		return sb.toString();
	}
}
