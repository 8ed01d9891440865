/*
 * Shows ads in ViewPager pages that the app picks. requestAD gives out one empty AdView per page,
 * and a single AdSlot is prefetched in the background into cachedAd. When scrolling settles on a
 * new page whose view is empty, consume takes the cached ad and shows it there. A refresh 250 ms
 * later then prefetches the next ad. loadNextAd does nothing while the activity is gone, refresh
 * is disabled, the helper is paused, a request is in flight or a valid cached ad exists. onStop
 * pauses the current view and cancels the pending refresh and the tagged request; onStart resumes
 * them.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.ads.sdk.config.AdConfig;
import com.a.d.engine.AdManager;
import com.a.d.engine.PreloadManager;
import com.ads.sdk.ui.view.AdView;
import com.ads.sdk.model.AdSlot;
import com.ads.util.AdLogger;

public class FlipADHelper implements ViewPager.OnPageChangeListener {
    private Activity activity = null;
    private AdView currentView = null;
    private SparseArray<ADHolder> holders = null;
    private String placement = null;

    /**
     * Numbers requests and rises by one on each ready ad. readyAdIndex keeps the cached ad's
     * index, because adIndex has already moved on by the time that ad is shown.
     */
    private int adIndex = 1;
    /**
     * Page applied when scrolling last settled. selectedPosition is the newest page from
     * onPageSelected.
     */
    private int currentPosition = -1;
    private int selectedPosition = -1;
    private int readyAdIndex = 1;

    private PreloadManager adRequester = null;
    /**
     * Tracking key of the request that produced cachedAd. It becomes the view's token when the ad
     * is shown.
     */
    private String cachedRequestId = null;
    private AdSlot cachedAd = null;
    
    private Handler handler = null;
    private String keyPrefix = "";
    private String requestKey = "";

    private boolean requesting = false;
    private boolean paused = false;
    /**
     * Turned off for good when a load fails with code 6, 8 or 11. This stops loads, setActive and
     * the 250 ms refresh.
     */
    private boolean refreshEnabled = true;

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadNextAd();
        }
    };
    
    /**
     * Used for the 60 s retry. requesting stays true while the retry waits, which blocks other
     * loads, and is cleared here just before loading.
     */
    private Runnable delayedRefreshTask = new Runnable() {
        @Override
        public void run() {
        	requesting = false;
            loadNextAd();
        }
    };

    public FlipADHelper(Activity activity, String placement) {
        this.activity = activity;

        this.handler = new Handler();               // Handler must new in Main Thread
        this.placement = placement;
        this.currentView = null;

        this.holders = new SparseArray<FlipADHelper.ADHolder>();
        AdManager admgr = AdManager.getInstance(activity);
        this.adRequester = admgr.getPreloadManager();

        this.cachedRequestId = null;
        this.cachedAd = null;
        
        this.keyPrefix = AdManager.getInstance(activity).getSessionKey();
    }

    /**
     * When paused, the retry is dropped and requesting is cleared, so the refresh from onStart can
     * load again.
     */
    private void scheduleRefresh(long delay) {
        if (paused) {
            requesting = false;
        }
        else if (handler != null) {
            handler.postDelayed(delayedRefreshTask , delay);
        }
    }

    /**
     * Valid only if an ad is cached, passes its own isValid check, the helper is not destroyed,
     * and AdManager still holds the ad's key for this placement.
     */
    private boolean hasValidCachedAd() {
    	boolean isvalid = false;
    	
    	if (this.cachedAd!=null 
    		&& this.cachedAd.isValid()
    		&& this.activity!=null
    			) {
    		isvalid = AdManager.getInstance(this.activity).isAdAvailable(this.placement, this.cachedAd.getKey());
    	}
    	
    	return isvalid;
    }

    private void loadNextAd() {
        try {
            if( this.activity == null || this.refreshEnabled==false 
            	|| this.paused == true || this.requesting == true
            	|| this.hasValidCachedAd() == true || this.adRequester==null
            	) {
            	return;
            }

            final AdManager manager = AdManager.getInstance(this.activity);
            final long startTime = SystemClock.elapsedRealtime();
            // For example, prefix S, placement p and adIndex 2 give "S_p_2". onStop uses the same
            // key to remove the request.
            this.requestKey = this.keyPrefix+"_"+this.placement+"_"+this.adIndex;
            final String trackKey = manager.getSessionKey();
            final int serialNo = manager.nextSerialNumber(this.placement);
            final String appSession = manager.getAppSessionId();
            
            // On shutdown nothing is reported. In guard time status 3 is reported and requesting
            // stays false.
            if( manager.isShutDown() ) return;
            if( manager.isInGuardTime(this.placement)==true ) {                
                manager.reportRequest(trackKey, this.placement, this.adIndex, 3, startTime, serialNo, appSession);
                return;
            }
            
            this.requesting = true;

            // 30 s timeout. The callbacks below read adIndex when they run, so the report in
            // onReady uses the value before its increment.
            this.adRequester.loadAd(requestKey, this.placement, this.adIndex, new PreloadManager.AdCallback() {                
                @Override
                public void onReady(AdSlot ad) {
                    if(AdConfig.debug)
                        AdLogger.warn("request flip ready");
                    
                    manager.reportRequest(trackKey, placement, adIndex, 1, startTime, serialNo, appSession);

                    // Written under the helper's lock, because consume and
                    // onPageScrollStateChanged read these fields under the same lock.
                    synchronized (FlipADHelper.this) {
                        cachedRequestId = trackKey;
                        cachedAd = ad;
                        readyAdIndex = adIndex;
                        adIndex++;
                        requesting = false;
                    }
                }
                
                @Override
                public void onFailed(int code) {
                    if(AdConfig.debug)
                        AdLogger.warn("request flip falied code="+code);

                    manager.reportRequest(trackKey, placement, adIndex, code, startTime, serialNo, appSession);

                    // Code 10 keeps requesting true and retries after 60 s. Codes 6, 8 and 11 also
                    // leave requesting true but disable refresh. Any other code frees requesting,
                    // so the next page change or onStart can load again.
                    switch (code) {
                    case 10:
                        scheduleRefresh(60*1000);
                    	break;
                    case 6:
                    case 8:
                    case 11:
                    	refreshEnabled = false;
                    	break;
                    default:
                    	requesting = false;
                    	break;
                    }
                }
            }, null, 30*1000);
            
        } 
        catch( Exception e ) {
            if(AdConfig.debug)
                AdLogger.error(e);
        }
    }
    
    /**
     * Removes the pending request tagged with the current placement, adIndex and requestKey.
     */
    private void flushRequest() {
        if( this.adRequester!=null ) {
            this.adRequester.removeTaggedRequest(this.placement, this.adIndex, this.requestKey);
        }
    }

    /**
     * Hands out the cached ad at most once. A valid ad is returned and cachedAd cleared, but
     * cachedRequestId is kept so the caller can use it as the token. An invalid ad is dropped
     * together with its id, and null is returned.
     */
    public synchronized AdSlot consume() {
    	AdSlot ad = null;
    	
    	if( this.hasValidCachedAd()==false ) {
            ad = null;
            this.cachedAd = null;
            this.cachedRequestId = null;
    	}
    	else {
    		ad = this.cachedAd;
            this.cachedAd = null;
    	}
    	
        return ad;
    }

    /**
     * Clearing activity and handler stops loadNextAd and later refresh posts. Each view from
     * requestAD is released, and errors during release are caught so the method returns normally.
     */
    public synchronized void destroy() {
        try {
            this.activity = null;
            this.handler = null;
            
            if (this.holders.size() > 0) {
                for (int i = 0; i < this.holders.size(); i++) {
                    ADHolder holder = this.holders.valueAt(i);
                    if (holder.mView != null) {
                        holder.mView.release();
                    }
                }

                this.holders.clear();
            }
        } 
        catch (Exception e) {
            // ignore flip ad release fail.
        }
    }

    /**
     * True only while a current view exists and reports ready.
     */
    public boolean isAvailableAttachToWindow() {
        if( this.currentView!=null && this.currentView.isReady() ) {
            return true;
        }

        return false;
    }

    // Override ===========================================================
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) { // do nothing
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            synchronized (this) {
                // Applied only once scrolling settles on a page other than the last applied one.
                if (this.selectedPosition != this.currentPosition) {
                    if(AdConfig.debug)
                        AdLogger.warn("request flip page changed");

                    if (this.currentView != null) {
                        this.currentView.onPause();
                        this.currentView.onHide();
                        this.currentView = null;
                    }

                    ADHolder holder = this.holders.get(this.selectedPosition);
                    if (holder != null) {
                        // Three cases. A view already filled from the cache is resumed. An empty
                        // view gets the cached ad if a valid one exists, and otherwise
                        // showAd(null, 0, null). A view that is loaded but not marked ready gets
                        // no call.
                        if(holder.mReady==true) {
                            holder.mView.onResume();
                            holder.mView.onShow();
                            this.currentView = holder.mView;
                        }
                        else if(holder.mView.isLoaded()==false) {
                            AdSlot ad = consume();
                            if (ad != null) {
                            	holder.mView.setToken(this.cachedRequestId);
                                // Cleared once used, so the token goes to only one view.
                                this.cachedRequestId = null;

                                holder.mView.showAd(ad, this.readyAdIndex, this.placement);
                                holder.mView.onResume();
                                holder.mView.onShow();
                                this.currentView = holder.mView;
                                holder.mReady = true;
                                
                                if(AdConfig.debug)
                                    AdLogger.warn("use cached ad");
                            } else {
                                if(AdConfig.debug)
                                    AdLogger.warn("no ad");

                                // No valid cached ad: the view is told to show nothing, and mReady
                                // stays false.
                                holder.mView.showAd(null, 0, null);
                            }
                        }
                    }

                    this.currentPosition = this.selectedPosition;

                    // After each settled page change a prefetch is queued 250 ms later, replacing
                    // any earlier pending one.
                    if(this.refreshEnabled==true && this.handler!=null )
                    {
                        this.handler.removeCallbacks( this.refreshTask );
                        this.handler.postDelayed( this.refreshTask, 250 );
                    }
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        this.selectedPosition = position;
    }

    public void onStart() {
        this.paused = false;

        if (this.currentView != null) {
            this.currentView.onResume();
            this.currentView.onShow();
        }
        
        // Queues a prefetch as after a page change. loadNextAd still skips it if an ad is cached
        // or a request is in flight.
        if( this.refreshEnabled==true && this.handler!=null ) {
            this.handler.removeCallbacks( this.refreshTask );
            this.handler.postDelayed( this.refreshTask, 250 );
        }
    }

    public void onStop() {
        this.paused = true;
        
        if (this.currentView != null) {
            this.currentView.onPause();
            this.currentView.onHide();
        }

        if( this.handler!=null ) {
            this.handler.removeCallbacks( this.refreshTask );
        }
        
        // The queued refresh and the tagged request are cancelled, and requesting is reset so that
        // onStart can load again.
        this.flushRequest();
        this.requesting = false;
    }

    /**
     * Repeated calls for one page return the same view. The first call creates an empty view and
     * caches it in holders. Null is returned if creation fails.
     */
    public synchronized AdView requestAD(int pos) {
        
        AdView request = null;
        
        try {
            if (this.holders.get(pos) != null) {
                request = this.holders.get(pos).mView;
            }
            else {
                request = new AdView(this.activity);
                ADHolder holder = new ADHolder(request, pos);
                this.holders.put(pos, holder);
            }

        }
        catch( Exception e ) {
            if(AdConfig.debug)
                AdLogger.error(e);
            request = null;
        }
        
        return request;
    }


    /**
     * Only activates the placement while refresh is still enabled.
     */
    public void setActive() {
        if( this.refreshEnabled==true ) {
            AdManager.getInstance(this.activity).activatePlacement(this.placement);
        }
    }

    // Inner Class =========================================================================
    class ADHolder {
        public AdView mView;
        public int mPosition;
        /**
         * Becomes true only after a cached ad has been shown in this view.
         */
        public boolean mReady;
        
        public ADHolder(AdView view, int position) {
            this.mView = view;
            this.mPosition = position;
            this.mReady = false;
        }
    }
}
