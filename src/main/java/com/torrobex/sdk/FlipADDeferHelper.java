/*
 * Inserts ads into a ViewPager as they arrive. getAD is called per page and starts at most one
 * PreloadManager request, and only for pages on the ad grid. The loaded AdSlot goes to an
 * AppADListener, which chooses the page to insert at. Inserted ads are wrapped in AdViews and
 * cached in holders by page. Page changes reported by onPageSelected take effect only when
 * scrolling goes idle: the old view is paused and hidden and the new one resumed. onStop and
 * onStart pause and resume the current view. The requesting flag keeps one request in flight.
 * placeAd and onFailed clear it, and so does onADLoaded after destroy.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.a.d.engine.AdManager;
import com.a.d.engine.PreloadManager;
import com.ads.sdk.ui.view.AdView;
import com.ads.sdk.model.AdSlot;

public class FlipADDeferHelper implements ViewPager.OnPageChangeListener, ADHelperListener {
	/**
	 * Gap between ad pages. With startPosition 1, getAD starts requests only at pages 1, 4, 7 and
	 * so on.
	 */
	private int adInterval = 3;
	private int startPosition = 1;
	
	private Activity activity = null;
	private AdView currentView = null;
	private SparseArray<ADHolder> holders = null;
	private String placement = null;
	private String sessionKey = null;
	private int requestSequence = 0;
	private PreloadManager adRequester = null;
	/**
	 * Page applied after scrolling last settled. scrollPosition holds the newest page from
	 * onPageSelected, which is not yet applied.
	 */
	private int selectedPosition = -1;
	/**
	 * An ad that arrived while no AppADListener was set. It is placed when setAppADListener is
	 * called.
	 */
	private AdSlot pendingAd = null;
	private int scrollPosition = -1;
	
	private int lastLoadedPosition = -1;
	
	
	/**
	 * placeAd adds this to scrollPosition, so the page it offers lies beyond the pages the pager
	 * keeps built.
	 */
	private int offScreenPageLimit = 2;
	
	private Handler handler = null;
	private boolean requesting = false;

	private boolean paused = false;
	
	private AppADListener adListener = null;

	private String requestKey = null;

	private int serialNo = -1;

	private String appSession = null;
	
	/**
	 * Called from placeAd with the first page it proposes. The returned page becomes
	 * lastLoadedPosition and the key in holders.
	 */
	public interface AppADListener {
		/**
		 * Output: 
		 * return => the position index of inserted ad card 
		 * 			 or -1 (the insertion of ad card is cancelled)
		 */		
		public int onADLoaded(int position);
	}
	
	class ADHolder {
		public AdView mView;
		public int mPosition;
		
		public boolean mReady;
		
		public ADHolder(AdView view, int position) {
			this.mView = view;
			this.mPosition = position;
		}
	}

    public FlipADDeferHelper(Activity activity, String placement) {
        this.activity = activity;

        this.handler = new Handler();               // Handler must new in Main Thread
        this.placement = placement;
        this.currentView = null;

        this.holders = new SparseArray<FlipADDeferHelper.ADHolder>();
        this.requestSequence = 1;
        AdManager admgr = AdManager.getInstance(activity);
        this.adRequester = admgr.getPreloadManager();
        
        // Placement plus the construction time, so each helper instance gets its own request key.
        this.requestKey = this.placement+"_"+System.currentTimeMillis();
        this.pendingAd = null;
        
        // 1 - 3 - 1 = -3, so lastLoadedPosition + adInterval is 0 and page 1 passes the distance
        // check in getAD.
        this.lastLoadedPosition = this.startPosition- this.adInterval -1; 
    }

    // Private =================================================================================
    private void requestAd() {
        // Uses a 5000 ms timeout and passes this helper as the listener, so the result arrives in
        // onADLoaded or onFailed.
        this.adRequester.loadAdWithListener(this.requestKey, this.placement, this.requestSequence, this,
                                            null, 5000L, null);
    }

    private synchronized void placeAd(AdSlot adslot) {
    	// Example: scrollPosition 4 with limit 2 gives 7, and lastLoadedPosition 1 with interval 3
    	// gives 4. The larger, 7, is taken, so the listener is offered page 8.
    	int maxPosition = Math.max(this.scrollPosition+this.offScreenPageLimit +1, this.lastLoadedPosition+this.adInterval);
        // With no listener the position is -1 and the ad is dropped.
        int position = (this.adListener != null) ? this.adListener.onADLoaded(maxPosition+1) : -1;
    	
        if (position!=-1) {
            this.lastLoadedPosition = position;
           
            AdView ad = new AdView(this.activity);
            ad.setToken(this.sessionKey);
            ad.showAd(adslot, this.requestSequence, this.placement);
        
            ADHolder holder = new ADHolder(ad, this.lastLoadedPosition);
            this.holders.put(this.lastLoadedPosition, holder);
            
            // The ad is shown at once only if the user is already on that page and the helper is
            // not stopped. Otherwise getAD or onPageScrollStateChanged shows it later.
            if (this.selectedPosition==position && this.paused==false) {
                ad.onResume();
                ad.onShow();
            }
        }
        // Cleared on both branches, so a cancelled insertion still lets a new request start.
        this.requesting = false;
    }

	/**
	 * With activity null getAD returns null, and with handler null a later onADLoaded only clears
	 * requesting. With the listener null, placeAd inserts nothing.
	 */
	public void destroy() {
		
		this.activity = null;
        this.handler = null;
        this.adListener = null;
    }

    public synchronized AdView getAD(int position) {
        long startTime = SystemClock.elapsedRealtime();
        
    	// Pages before startPosition never get ads.
    	if (position < this.startPosition || this.activity==null) return null;

        ADHolder holder = this.holders.get(position);
        AdView ad = null;

        if (holder == null) 
        {
        	// A request starts only when none is in flight, the page is at least adInterval past
        	// the last ad, and it lies on the grid. For example, lastLoadedPosition 4 allows page
        	// 7 but not page 8, since (8 - 1) % 3 is not 0.
        	if (this.requesting==false && position >= (this.lastLoadedPosition+this.adInterval)) {
        		if (!((position-this.startPosition)%this.adInterval==0)) return null;
        		
        		AdManager admgr = AdManager.getInstance(this.activity);
	            String trackKey = admgr.getSessionKey();
	            int serialNo = admgr.nextSerialNumber(this.placement);
	            String appSession = admgr.getAppSessionId();
	            
	            // On shutdown nothing is reported. In guard time the skip is reported with status
	            // 3 and no request is made, so requesting stays false.
	            if (admgr.isShutDown()) {
	            	return null;
	            }
	            else if (admgr.isInGuardTime(this.placement)) {
	                admgr.reportRequest(trackKey, this.placement, this.requestSequence,
	                                    3, startTime, serialNo, appSession);
	            }
	            else {
	                // Kept in fields so that onADLoaded and onFailed report against this same
	                // request.
	                this.sessionKey = trackKey;
	                this.serialNo = serialNo;
	                this.appSession = appSession;

	                this.requesting = true;
	                requestAd();
	            }
        	}
        } 
        else  // use cached ad
        {
            // A cached view becomes currentView only when its page is selected; it is resumed
            // only if not paused.
            if (this.selectedPosition == position) this.currentView = holder.mView;
            if (this.selectedPosition == position && this.paused == false) {
            	this.currentView.onResume();
            	this.currentView.onShow();
            }

            ad = holder.mView;
        }
        // Null is returned for every uncached page, including the page whose request just started.
        // New ads reach the pager only through AppADListener.
        return ad;
    }

    public boolean isAvailableAttachToWindow() {
        // True only while a view is current and that view reports itself ready.
        return (this.currentView != null) ? this.currentView.isReady() : false;
    }

    public boolean isFlipAd(int position) {
        return (this.holders.get(position)!=null);
    }

    @Override
    public void onADLoaded(final String adKey, final Object ad, final RequestInfo requestInfo) {
        // Reports status 1 with the current sequence and then increments it. placeAd runs later
        // and passes the incremented value to showAd.
        AdManager.getInstance(this.activity).reportRequest(this.sessionKey, this.placement, this.requestSequence++,
                                                           1, SystemClock.elapsedRealtime(),
                                                           this.serialNo, this.appSession);

        if (this.handler == null) {
            this.requesting = false;
        } 
        else if (this.adListener == null) {
            this.pendingAd = (AdSlot) ad;       // waiting for AppADListener
        } 
        else {
            // Placement runs on the handler's thread, which is the thread that built this helper.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    placeAd((AdSlot) ad);
                }
            });
        }
    }
    
    @Override
    public void onFailed(final Object request, int errorCode) {
        // Reported with the unchanged sequence, so the next request reuses that number.
        AdManager.getInstance(this.activity).reportRequest(this.sessionKey, this.placement, this.requestSequence,
                                                           errorCode, SystemClock.elapsedRealtime(), 
                                                           this.serialNo, this.appSession);
        this.requesting = false;
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) { // do nothing
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A page switch is applied only when scrolling settles, and only if the page from
        // onPageSelected differs from the last applied one.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            synchronized (this) {
                if (scrollPosition != selectedPosition) {
                    if (this.currentView != null) {
                        this.currentView.onPause();
                        this.currentView.onHide();
                        this.currentView = null;
                    }

                    ADHolder holder = this.holders.get(this.scrollPosition);
                    if (holder != null) {
                        this.currentView = holder.mView;
                        if (this.paused == false) {
                        	holder.mView.onResume();
                        	holder.mView.onShow();
                        }
                    }
                    
                    this.selectedPosition = this.scrollPosition;
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        this.scrollPosition = position;
    }

    public void onStart() {
        this.paused = false;

        // Resumes only if an ad holder exists for the selected page.
        if( this.isFlipAd(this.selectedPosition) ){
        	if (this.currentView != null) {
        		this.currentView.onResume();
        		this.currentView.onShow();
        	}
        }
    }

    public void onStop() {
        // Set before pausing the view, so placeAd and a page switch during the stop leave new
        // views paused.
        this.paused = true;

        if (this.currentView != null) {
            this.currentView.onPause();
            this.currentView.onHide();
         }
    }

    /**
     * Marks this placement active in AdManager, which is looked up through the stored activity.
     */
    public void setActive() {
    	AdManager admgr = AdManager.getInstance(this.activity);
        admgr.activatePlacement(this.placement);
    }

    public void setAppADListener(AppADListener adListener) {
        this.adListener = adListener;

        // Here placeAd runs on the caller's thread, not through handler. onADLoaded has already
        // advanced the sequence.
        if (this.pendingAd!=null) {
            this.placeAd(this.pendingAd);
            this.pendingAd = null;
        }
    }

	/**
	 * Takes effect on the next placeAd.
	 */
	public void setOffScreenPageLimit(int limit) {
		this.offScreenPageLimit = limit;
	}

}
