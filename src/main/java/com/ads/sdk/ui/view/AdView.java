/*
 * Shows one ad slot inside this LinearLayout: either a cover image, when no slot is given, or a
 * player built for the slot's format, with a stretched mask image placed over it in both cases.
 * showAd works once per instance. With a slot it records the slot, placement, group key and a new
 * request id, then bindAd creates the player and routes its callbacks into trackEvent. trackEvent
 * builds an AdRequest from these fields and the player's state and hands it to AdManager.
 * reportedEvents marks the first occurrence of each event type. onResume and onPause toggle
 * autoplay, and release clears context, which turns both into no-ops.
 */
package com.ads.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.a.d.engine.AdManager;
import com.a.d.engine.AdRequest;
import com.ad.stream.event.EventType;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.resource.AspectRatio;
import com.ads.sdk.resource.LayoutConfig;
import com.ads.sdk.resource.ResourceLoader;
import com.a.d.p.c.layouts.AdFactory;
import com.a.d.p.c.layouts.AdPlayerFactory;
import com.a.d.p.c.layouts.BaseAdView;
import com.ads.util.FileStorage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdView extends LinearLayout {

    protected Context context = null;
    protected AdSlot adSlot = null;
    /**
     * Set by showAd to the decimal string of the current millisecond clock, and passed to
     * AdManager with every event from this view.
     */
    protected String requestId = null;
    protected String placementId = null;

    protected String rootPath = null;
    /**
     * Overwritten by setToken and by each player callback that carries a url, so each event
     * carries the most recent of these values.
     */
    protected String token = null;
    protected String groupKey = null;

    protected Handler handler = null;
    protected ResourceLoader imageLoader = null;
    protected LayoutConfig layoutConfig = null;

    /**
     * init replaces this default with layoutConfig.getRatio().
     */
    protected AspectRatio.Ratio ratio = AspectRatio.Ratio.RATIO_178;

    protected BaseAdView adPlayer = null;

    /**
     * Set by showAd; sent as each event's requestType and given to the player as its fill mode.
     */
    private int position = 0;

    /**
     * Set on the first showAd call, even one with a null slot, and never reset, so each instance
     * shows at most one layout.
     */
    private boolean loaded = false;
    /**
     * Never cleared, so each event type is first-time only once in this view's lifetime.
     */
    private Set<EventType> reportedEvents = new HashSet<EventType>();

    public AdView(Context context) {
        super(context);
        this.context = context;
        // Runs after context is assigned, because init looks up its singletons by context.
        init();
    }

    /**
     * The mask fills the container and is added after the content, so a RelativeLayout draws it on
     * top; FIT_XY stretches the nine-patch to the full size. imageLoader must already be set by
     * init.
     */
    private void addMaskView(RelativeLayout container) {
        RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        ImageView maskImg = new ImageView(context);
        maskImg.setImageDrawable(imageLoader.getDrawable("bg_mask.9.png"));
        maskImg.setScaleType(ImageView.ScaleType.FIT_XY);
        maskImg.setLayoutParams(imgLayoutParams);
        container.addView(maskImg);
    }

    // returns whether the event is to be reported
    private boolean trackEventWithData(final EventType eventType, final List<String> urls, final String data) {
        // Only the null-slot branch of showAd leaves adSlot null, so that cover layout tracks
        // nothing.
        if (adSlot == null) {
            return false;
        }

        // Repeats of a type are still sent, but whether they count as a report is left to
        // adSlot.isRepeatable.
        boolean newEvent = !reportedEvents.contains(eventType);
        if (newEvent) {
            reportedEvents.add(eventType);
        }

        final AdRequest.AdRequestBuilder builder = new AdRequest.AdRequestBuilder();
        builder.adSlot = adSlot;
        builder.placementId = placementId;
        builder.requestType = position;

    	//does video loaded ?
    	builder.rendererReady = adPlayer != null ? adPlayer.isRendererReady(): false;
   	
        builder.vendor = "*";
        builder.token = token;
        
        builder.firstTime = newEvent;
        // Example: the first IMPRESSION gives firstTime true and shouldTrack true; a second
        // IMPRESSION gives firstTime false and shouldTrack equal to
        // adSlot.isRepeatable(IMPRESSION).
        builder.shouldTrack = newEvent ?  true : adSlot.isRepeatable(eventType);
        builder.eventType = eventType;
        builder.urls = urls;

        //得到视频位置和视频显示状态
        builder.position = adPlayer != null ? adPlayer.getPosition() : -1;
        // A value of -1 marks "no player" here and in position.
        builder.layoutMode = adPlayer != null ? adPlayer.getDuration() : -1;

        //且填入上次事件名
        builder.extraInfo = adSlot.getExtraInfo();
        // The key passed to pollEvent is "*" followed by the event type's string form; it is null
        // when there is no player.
        builder.pendingEvent = adPlayer != null ? adPlayer.pollEvent("*"+eventType) : null;
        builder.extra = data;
        
        // The request goes to AdManager even when shouldTrack is false, so AdManager receives the
        // decision as a flag.
        AdManager.getInstance(context).trackEvent(requestId, builder);

        return builder.shouldTrack;
    }
    
    /**
     * Reads adSlot, placementId, position, groupKey and token, so showAd sets these first.
     * Callbacks that carry a token store it in token before tracking, so the request built for
     * that event carries it.
     */
    private void bindAd(RelativeLayout container) {
        // The player class comes from the slot's format. Every callback below runs through this
        // view's fields, so they see whatever token holds when they fire.
        adPlayer = AdPlayerFactory.forFormat(adSlot.getFormat()).createAd(
                        context, AdType.VIEW, adSlot, new AdFactory.AdEventListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onStop() {
                            }

                            @Override
                            public void onShow() {
                            }

                            @Override
                            public void onHide() {
                            }

                            @Override
                            public void onClick(String url) {
                                // A click sends two events, CLICK_TRACKING first and then CLICK,
                                // both carrying the click url as token.
                                token = url;
                                trackEvent(EventType.CLICK_TRACKING);
                                trackEvent(EventType.CLICK);
                            }

                            @Override
                            public void onDismiss() {
                            }

                            @Override
                            public void onReplay(String url) {
                                token = url;
                                trackEvent(EventType.REPLAY);
                            }

                            @Override
                            public void onImpression(String url) {
                                token = url;
                                trackEvent(EventType.IMPRESSION);
                            }

                            @Override
                            public void onVideoStart() {
                            }

                            @Override
                            public void onVideoProgress(int pos, int dur) {
                            }

                            @Override
                            public void onVideoEnd() {
                            }

                            @Override
                            public void onRenderError() {
                            }

                            @Override
                            public void onAdError(String msg) {
                                // The error message travels as the event's data field. token is
                                // left unchanged.
                                trackEventWithData(EventType.AD_ERROR, null, msg);
                            }

                            @Override
                            public void onMute(String url) {
                                token = url;
                                trackEvent(EventType.MUTE);
                            }

                            @Override
                            public void onUnmute(String url) {
                                token = url;
                                trackEvent(EventType.UNMUTE);
                            }

                            // The VAST callbacks leave token as it is, so they carry the url from
                            // the last url-bearing callback.
                            @Override
                            public void onVastVideoStart() {
                                trackEvent(EventType.START);
                            }

                            @Override
                            public void onVastVideoFirstQuartile() {
                                trackEvent(EventType.FIRST_QUARTILE);
                            }

                            @Override
                            public void onVastVideoProgress(List<String> urls) {
                                // PROGRESS is the only event here that passes a url list to the
                                // request.
                                trackEventWithData(EventType.PROGRESS, urls, null);
                            }

                            @Override
                            public void onVastVideoMidpoint() {
                                trackEvent(EventType.MIDPOINT);
                            }

                            @Override
                            public void onVastVideoThirdQuartile() {
                                trackEvent(EventType.THIRD_QUARTILE);
                            }

                            @Override
                            public void onVastVideoComplete() {
                                trackEvent(EventType.COMPLETE);
                            }

                            @Override
                            public void onVastVideoPause() {
                                trackEvent(EventType.PAUSE);
                            }

                            @Override
                            public void onVastVideoResume() {
                                trackEvent(EventType.RESUME);
                            }

                            @Override
                            public void onVastRewind() {
                                trackEvent(EventType.REWIND);
                            }

                        });

        // The player is configured and attached only after it is created with the listener, and
        // relayoutViews runs after it is in the container.
        adPlayer.setFillMode(position);
        adPlayer.setPlacementId(placementId);
        adPlayer.setSourceTag(groupKey);
        // The token is copied into the player only at bind time, so a later setToken changes
        // events but not the player's ad unit id.
        adPlayer.setAdUnitId(token);
        adPlayer.attachToLayout(container);
        adPlayer.relayoutViews();

    }

    /**
     * Only context is cleared; the later onResume and onPause checks then skip the player.
     */
    public void release() {
        context = null;
    }

    /*****
     * Ad Callback
     ****/

    public void setToken(String token) {
        // Affects events built after this call; a player that already exists keeps the value it
        // got in bindAd.
        this.token = token;
    }

    private boolean trackEvent(EventType eventType) {
        // Events without urls or data; callers here ignore the returned flag.
        return trackEventWithData(eventType, null, null);
    }


    /*****
     * Layout Management
     ****/
    public synchronized boolean showAd(AdSlot adSlot, int position,
            String placementId) {
        // A second call returns false without touching the layout.
        if (loaded)
            return false;

        // Set before either branch, so a call that shows only the cover still blocks later calls.
        loaded = true;
        this.position = position;
        final LayoutParams params;
        // Null slot: only a cover image is shown, and adSlot stays null, so tracking and the
        // lifecycle methods do nothing.
        if (adSlot == null) {
            params = new LinearLayout.LayoutParams(
                    layoutConfig.getDimension(LayoutConfig.ConfigKey.FLIP_BD_W),
                    layoutConfig.getDimension(LayoutConfig.ConfigKey.FLIP_BD_H));
            params.topMargin = params.bottomMargin = layoutConfig
                    .getDimension(LayoutConfig.ConfigKey.FLIP_VERTICAL_MG);
            params.leftMargin = params.rightMargin = layoutConfig
                    .getDimension(LayoutConfig.ConfigKey.FLIP_SIDE_MG);

            final RelativeLayout container = new RelativeLayout(context);
            container.setLayoutParams(params);

            LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            final ImageView backgroundImg = new ImageView(context);
            backgroundImg.setLayoutParams(imgLayoutParams);
            
            Drawable d = imageLoader.getDrawable("apple_daily_cover.jpg");
            // Falls back to plain white when the cover drawable cannot be loaded.
            if (d != null) {
            	
            	backgroundImg.setBackgroundDrawable(d);
            	
            } else {
            	
                backgroundImg.setBackgroundColor(Color.WHITE);               	
            }

            container.addView(backgroundImg);
            // Added after the background so the mask sits above it.
            addMaskView(container);
            this.addView(container);

        } else {
            this.adSlot = adSlot;
            this.placementId = placementId;
            // Without AdInfo for the placement, groupKey keeps its earlier value, which is null
            // initially.
            AdInfo adInfo = AdManager.getInstance(context).getAdInfo(placementId);
            if (adInfo != null) 
            	groupKey = adInfo.getGroupKey();
            // A new millisecond timestamp string per showAd; this is the id that trackEvent sends
            // to AdManager.
            requestId = String.valueOf(System.currentTimeMillis());

            params = new LinearLayout.LayoutParams(
                    layoutConfig.getDimension(LayoutConfig.ConfigKey.FLIP_BD_W),
                    layoutConfig.getDimension(LayoutConfig.ConfigKey.FLIP_BD_H));
            params.topMargin = params.bottomMargin = layoutConfig
                    .getDimension(LayoutConfig.ConfigKey.FLIP_VERTICAL_MG);
            params.leftMargin = params.rightMargin = layoutConfig
                    .getDimension(LayoutConfig.ConfigKey.FLIP_SIDE_MG);

            final RelativeLayout container = new RelativeLayout(context);
            container.setLayoutParams(params);

            // bindAd runs before addMaskView, so the mask is added after the player's views and
            // lies over them.
            bindAd(container);
            addMaskView(container);
            this.addView(container);
        }
        invalidate();
        return true;
    }

    protected void init() {
        // new Handler() binds to the Looper of the thread that builds the view; the handler is not
        // used elsewhere in this class.
        handler = new Handler();
        layoutConfig = LayoutConfig.getInstance(context);
        imageLoader = ResourceLoader.getInstance(context);
        rootPath = FileStorage.getInstance(context).getRootPath();
        ratio = layoutConfig.getRatio();
        // Black shows around the container's margins.
        setBackgroundColor(Color.BLACK);
    }

    /****
     * Lifecycle
     ****/

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public void onResume() {
        // Only players without video are shown directly; video players get just the autoplay flag.
        if (context != null && adSlot != null && adPlayer != null) {
            adPlayer.setAutoPlay(true);
            if (adPlayer.hasVideo() == false)
                adPlayer.show();
        }
    }

    public void onPause() {
        if (context != null && adSlot != null && adPlayer != null) {
            adPlayer.setAutoPlay(false);
            if (adPlayer.hasVideo() == false)
                adPlayer.hide();
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public boolean isReady() {
        // False until bindAd has created a player.
        return adPlayer != null ? adPlayer.isCached() : false;
    }

}
