/*
 * Supplies one ContentView per pager position for a single placement and starts or stops those
 * views as the user pages. On the first request for a position, createView loads slot data
 * synchronously from the preload manager and reports the outcome to AdManager. Successful views
 * are cached in a SparseArray, so later calls for that position reuse them; failed loads are not
 * cached and are retried on the next call. onPageSelected only stops the page being left, so the
 * host must call startCurrent to play the new page. pauseCurrent both stops the current page and
 * drops the tagged preload request.
 */
package com.ad.stream;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.a.d.engine.AdManager;
import com.a.d.engine.PreloadManager;
import com.ads.sdk.model.AdSlot;
import com.ads.util.AdLogger;
import com.torrobex.sdk.ContentView;
import com.torrobex.sdk.StreamHelper;

import java.lang.reflect.Method;

public class ContentPagerController implements ViewPager.OnPageChangeListener {

	/**
	 * Cached view for one position; the started flag keeps start and stop from running twice on
	 * the same view.
	 */
	class  ContentEntry {
		public ContentView view = null;
		public StreamHelper.TransientProperties properties = null;
		public boolean hidden;
		public int position;
		public boolean started;
		public ContentEntry (ContentView view, StreamHelper.TransientProperties properties , int position) {
			this.view = view;
			this.properties = properties;
			this.position = position;
			hidden = false;
		}
		public void destroy() {
			if(view != null) {
				view.destroy();
				view = null;
			}
		}
	}
	private Context context = null;
	private SparseArray <ContentEntry> contentViews = null;
	private String placementId = null;
	private String sessionId = null;
	private int place = 0;

	/**
	 * Stays -1 until the first page selection; startCurrent and pauseCurrent find no entry at -1
	 * and do nothing.
	 */
	private int currentPage = -1;

	private PreloadManager preloadManager = null;

	private boolean videoAutoRepeat = true;
	private boolean repeatProbed = false;
	private boolean hasAutoRepeat = false;
	/**
	 * AdManager session key read once at init; it prefixes the preload tag.
	 */
	private String sessionPrefix = "";

	public ContentPagerController(Context context, String placementId) {
		init(context, placementId);
	}


	private void init(Context context, String placementId) {
		this.context = context;
		this.placementId = placementId;

		contentViews = new SparseArray<ContentEntry>();

		// Every position requests the same place.
		place = 1;
		preloadManager = AdManager.getInstance(this.context).getPreloadManager();
		// Example: placement p1 gives "p1_" followed by the current millisecond clock, and every
		// view from this controller shares it.
		sessionId = this.placementId + "_" + String.valueOf(System.currentTimeMillis());

		sessionPrefix = AdManager.getInstance(this.context).getSessionKey();
	}

	// Older SDK builds may lack setIsVideoAutoRepeat, so probe for it once.
	private void probeAutoRepeat(ContentView view) {
		// The result is cached for the whole controller, so only the class of the first created
		// view is inspected.
		if (!repeatProbed) {
			Method[] methods = view.getClass().getMethods();
			for (Method m: methods) {
				if (m.getName().equals("setIsVideoAutoRepeat")) {
					hasAutoRepeat = true;
					break;
				}
			}
			repeatProbed = true;
		}
	}

	private synchronized void startPage(int page) {
		ContentEntry entry = contentViews.get(page);

		if (entry != null && entry.view != null && !entry.started) {
			entry.view.start();
			entry.view.onShow();
			entry.started = true;
		}
	}

	private synchronized void stopPage(int page) {
		ContentEntry entry = contentViews.get(page);

		if (entry != null && entry.view != null && entry.started) {
			entry.view.stop();
			entry.view.onHide();
			entry.started = false;
		}
	}

	private void reportPage()
	{
		// This is the same tag createView passes to loadAdSync, so the preload request made under
		// it is removed.
		String tag = sessionPrefix + "_" + placementId + "_" + place;
		preloadManager.removeTaggedRequest(placementId, place, tag);
	}

	public synchronized View getView(int position) {
		// Uses Integer.MIN_VALUE as the init mode and starts playback immediately.
		return createView(position, Integer.MIN_VALUE, true);
	}

	public synchronized View createView(int position, final int initMode, boolean startImmediately) {
		try
		{
			ContentView view = null;

			long startTime = SystemClock.elapsedRealtime();
			ContentEntry entry = contentViews.get(position);
			if (entry != null) {
				view = entry.view;
			} else {
				AdManager mgr = AdManager.getInstance(this.context);
				String skey = mgr.getSessionKey();
				// A serial number is taken on every cache miss, even when the manager is shut down
				// and nothing is reported.
				int serialNo = mgr.nextSerialNumber(this.placementId);
				String appSession = mgr.getAppSessionId();

				// When the manager is shut down, no request is reported and null is returned.
				if (!mgr.isShutDown()) {
					if (!mgr.isInGuardTime(placementId)) {
						final String pagerRef = sessionPrefix + "_" + placementId + "_" + place;

						PreloadManager.ResultHolder resultHolder = new PreloadManager.ResultHolder();
						AdSlot data = preloadManager.loadAdSync(pagerRef, placementId, place, null, resultHolder);

						if (data != null) {
							// Success is reported as status 1 before the view is built.
							mgr.reportRequest(skey, placementId, place, 1, startTime, serialNo, appSession);

							view = new ContentView(context);
							probeAutoRepeat(view);

							final StreamHelper.TransientProperties transientProperties = new StreamHelper.TransientProperties(placementId, sessionId , skey, position, place);

							if (hasAutoRepeat) {
								view.setIsVideoAutoRepeat(videoAutoRepeat);
							}
							view.initProperties(placementId, sessionId, data, transientProperties, initMode, startImmediately);
							contentViews.put(position, new ContentEntry(view, transientProperties, position));
						} else {
							// On failure the preload manager's status is reported and nothing is
							// cached, so the next call for this position tries again.
							mgr.reportRequest(skey, placementId, place, resultHolder.status, startTime, serialNo, appSession);
						}
					} else {
						// During the placement's guard time no load is attempted and status 3 is
						// reported.
						mgr.reportRequest(skey, placementId, place, 3, startTime, serialNo, appSession);
					}
				}
			}

			return view;
		}
		catch (Exception e)
		{
			// Any exception during creation is logged and returned to the caller as null.
			AdLogger.error(e);
			return null;
		}
	}

	public synchronized View getViewOrDefault(final int position, final boolean startImmediately) {
		return createView(position, Integer.MIN_VALUE, startImmediately);
	}

	/**
	 * Destroys every cached view but keeps the entries, so later createView calls for those
	 * positions find an entry with no view and return null.
	 */
	public synchronized void destroyAll(){
		for (int i = 0; i < contentViews.size(); i++) {
			int key = contentViews.keyAt(i);
			if (contentViews.get(key) != null) {
				contentViews.get(key).destroy();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) { }

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) { }

	@Override
	public void onPageSelected(int page)
	{
		// Stops the page being left; the new page is not started here.
		if(currentPage != -1){
			stopPage(currentPage);
		}

		currentPage = page;
	}



	/**
	 * Only affects views created after this call.
	 */
	public void setVideoAutoRepeat(boolean keep)
	{
		this.videoAutoRepeat = keep;
	}

	/**
	 * Clears the placement in AdManager; views already cached here are kept.
	 */
	public void reset()
	{
		AdManager.getInstance(context).clearPlacement(placementId);
	}

	public void startCurrent()
	{
		startPage(currentPage);
	}

	public void pauseCurrent()
	{
		stopPage(currentPage);
		reportPage();
	}
}
