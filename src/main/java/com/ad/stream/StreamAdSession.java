/*
 * Runs one ad inside a stream container. start records the slot, properties and token, builds a
 * renderer for the slot's format on the first call, and attaches it to the container. The renderer
 * reports click, impression and VAST events through adListener. These go to dispatchEvent, which
 * marks each event as first-time or repeat and passes it to AdManager.trackEvent. play and stop
 * toggle autoplay and show or hide renderers that have no video. release tears the renderer down
 * and clears the context, after which start and dispatchEvent do nothing.
 */
package com.ad.stream;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.a.d.engine.AdManager;
import com.a.d.engine.AdRequest;
import com.ad.stream.event.EventType;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ad.stream.model.format.AdFormat;
import com.a.d.p.c.layouts.AdFactory;
import com.a.d.p.c.layouts.AdPlayerFactory;
import com.a.d.p.c.layouts.BaseAdView;
import com.torrobex.sdk.StreamHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StreamAdSession {

    private RelativeLayout adContainer = null;
    private String placement = null;
    private String streamId = null;
    private String placementGroup = null;
    private long startTime = 0;
    private AdSlot streamAd = null;
    private StreamHelper.TransientProperties properties = null;
    private Context context = null;
    private BaseAdView adRenderer = null;
    /**
     * Set from the properties token in start. The click, impression, replay, mute and unmute
     * callbacks overwrite it, and every later event is sent with the latest value.
     */
    private String eventToken = null;
    /**
     * Defaults to true, so the properties flag alone decides renderer repeat unless setAutoRepeat
     * turned it off.
     */
    private boolean autoRepeat = true;
    /**
     * Event types already dispatched in this session. It is never cleared, so after a later start,
     * types already seen still count as repeats.
     */
    private Set<EventType> firedEvents = new HashSet<>();

    /**
     * Callbacks with empty bodies drop the event. The others store any token they receive, then
     * forward an EventType.
     */
    private AdFactory.AdEventListener adListener = new AdFactory.AdEventListener() {

        @Override
        public void onClick(String token) {
            eventToken = token;

            // One click yields two tracked events, CLICK_TRACKING then CLICK, and each has its own
            // first-time state.
            fireEvent(EventType.CLICK_TRACKING);
            fireEvent(EventType.CLICK);
        }

        @Override
        public void onImpression(String token) {
            eventToken = token;
            fireEvent(EventType.IMPRESSION);
        }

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
        public void onVideoProgress(int percent, int current) {

        }

        @Override
        public void onDismiss() {

        }

        @Override
        public void onVideoStart() {

        }

        @Override
        public void onVideoEnd() {

        }

        @Override
        public void onVastVideoStart() {
            fireEvent(EventType.START);
        }

        @Override
        public void onVastVideoProgress(List<String> urls) {
            // The progress URLs travel as extra URLs. A repeat is tracked only if the slot reports
            // PROGRESS as repeatable.
            dispatchEvent(EventType.PROGRESS, urls, null);
        }

        @Override
        public void onVastVideoFirstQuartile() {
            fireEvent(EventType.FIRST_QUARTILE);
        }

        @Override
        public void onVastVideoMidpoint() {
            fireEvent(EventType.MIDPOINT);
        }

        @Override
        public void onVastVideoThirdQuartile() {
            fireEvent(EventType.THIRD_QUARTILE);
        }

        @Override
        public void onVastVideoPause() {
            fireEvent(EventType.PAUSE);
        }

        @Override
        public void onVastVideoResume() {
            fireEvent(EventType.RESUME);
        }

        @Override
        public void onVastVideoComplete() {
            fireEvent(EventType.COMPLETE);
        }

        @Override
        public void onVastRewind() {
            fireEvent(EventType.REWIND);
        }

        @Override
        public void onReplay(String token) {
            eventToken = token;
            fireEvent(EventType.REPLAY);
        }

        @Override
        public void onMute(String token) {
            eventToken = token;
            fireEvent(EventType.MUTE);
        }

        @Override
        public void onUnmute(String token) {
            eventToken = token;
            fireEvent(EventType.UNMUTE);
        }

        @Override
        public void onAdError(String msg) {
            // The message goes into the builder's extra field, with no URLs.
            dispatchEvent(EventType.AD_ERROR, null, msg);
        }

        @Override
        public void onRenderError() {

        }
    };

    public StreamAdSession(Context context, RelativeLayout adContainer) {
        this.context = context;
        this.adContainer = adContainer;
    }

    private boolean fireEvent(EventType type) {
        // Returns the tracking result, but none of the callbacks read it.
        return dispatchEvent(type, null, null);
    }

    // Reports an ad event; a repeated event is only flagged for dispatch when the slot allows it.
    private boolean dispatchEvent(EventType type, List<String> extraUrls, String error) {
        boolean dispatched = false;
        // Before start, or once release has nulled the context, the event is dropped and
        // firedEvents is left unchanged.
        if (context != null
                && streamAd != null) {
            // The type is recorded before trackEvent runs, so it counts as fired even if
            // trackEvent then turns shouldTrack off.
            boolean isFirstEvent = !firedEvents.contains(type);
            if (isFirstEvent) {
                firedEvents.add(type);
            }

            AdRequest.AdRequestBuilder builder = new AdRequest.AdRequestBuilder();
            builder.adSlot = streamAd;
            builder.requestType = 1;
            builder.placementId = placement;
            builder.rendererReady = adRenderer != null ? adRenderer.isRendererReady() : false;
            builder.vendor = "*";
            builder.token = eventToken;
            builder.firstTime = isFirstEvent;
            // Example: for a second MIDPOINT, isFirstEvent is false, so shouldTrack is true only
            // if streamAd.isRepeatable(MIDPOINT) returns true.
            dispatched = isFirstEvent || streamAd.isRepeatable(type);
            builder.shouldTrack = dispatched;
            builder.eventType = type;
            builder.urls = extraUrls;
            // Fields taken from the renderer fall back to false, -1 or null when no renderer
            // exists yet.
            builder.position = adRenderer != null ? adRenderer.getPosition() : -1;
            builder.layoutMode = adRenderer != null ? adRenderer.getDuration() : -1;
            builder.extraInfo = streamAd.getExtraInfo();
            // The key is the type prefixed with "*", for example "*CLICK".
            builder.pendingEvent = adRenderer != null ? adRenderer.pollEvent("*" + type) : null;
            builder.extra = error;

            // properties is set together with streamAd in start, so it is non-null here.
            // trackEvent receives the builder and may change its shouldTrack field, which is read
            // back below.
            AdManager.getInstance(context).trackEvent(properties.getKey(), builder);
            dispatched = builder.shouldTrack;
        }
        return dispatched;
    }

    public void stop() {
        // Video renderers only lose autoplay and stay visible; other renderers are also hidden.
        if (adRenderer != null) {
            adRenderer.setAutoPlay(false);
            if (!adRenderer.hasVideo()) {
                adRenderer.hide();
            }
        }
    }

    public void setBackgroundColor(int color) {
        if (adRenderer != null) {
            adRenderer.setCardBackgroundColor(color);
        }
    }

    public void setBackgroundDrawable(Drawable background) {
        if (adRenderer != null) {
            adRenderer.onBackgroundChanged(background);
        }
    }

    public void start(String placement, String stream, Object slot, StreamHelper.TransientProperties properties, int layoutMode, boolean killMyMusic) {
        if (context != null) {
            this.placement = placement;
            this.streamId = stream;
            this.streamAd = (AdSlot) slot;
            this.properties = properties;
            // properties must be non-null, since getToken is called on it without a check.
            this.eventToken = properties.getToken();
            this.startTime = System.currentTimeMillis();

            // A renderer is built only on the first start. Later starts replace placement, stream,
            // slot, properties and token but keep the existing renderer, its format and its
            // container.
            if (adRenderer == null) {
                AdInfo adInfo = AdManager.getInstance(context).getAdInfo(this.placement);
                // Without ad info, placementGroup keeps its earlier value, which is null on a first
                // start.
                if (adInfo != null) {
                    this.placementGroup = adInfo.getGroupKey();
                }
                // The slot's format picks the renderer type. Passing adListener here is what
                // routes every renderer callback into dispatchEvent.
                adRenderer = AdPlayerFactory.forFormat(streamAd.getFormat()).createAd(context, AdType.STREAM, streamAd, adListener);
                adRenderer.setPlacementId(this.placement);
                adRenderer.setSourceTag(this.placementGroup);
                adRenderer.setAdUnitId(properties.getToken());
                adRenderer.onFlagChanged(properties.isVideoAutoRepeat());
                // autoRepeat is applied before attaching, so a setAutoRepeat made before start still
                // takes effect; the adapter's auto-repeat (isVideoAutoRepeat) can turn it off.
                adRenderer.setAutoRepeat(autoRepeat && properties.isVideoAutoRepeat());
                adRenderer.attachWithOptions(adContainer, layoutMode, killMyMusic);
                adRenderer.relayoutViews();
            }
        }
    }

    public void setAutoRepeat(boolean autoRepeat) {
        this.autoRepeat = autoRepeat;
        if (adRenderer != null) {
            // Once a renderer exists, the plain flag is applied without being combined with
            // properties.isVideoAutoRepeat the way start combines them.
            adRenderer.setAutoRepeat(this.autoRepeat);
        }
    }

    public boolean matchesPosition(String stream, int position) {
        // Called before start, properties is null and this throws; a null stream throws as well.
        return (stream.equals(this.streamId) && position == properties.getPosition());
    }

    public boolean isWithinRange(String stream, int startPos, int endPos) {
        int position = properties.getPosition();
        // Both ends are inclusive: a position of 5 matches a range from 5 to 5.
        return (stream.equals(this.streamId) && position >= startPos && position <= endPos);
    }

    public void play() {
        if (adRenderer != null) {
            adRenderer.setAutoPlay(true);
            // As in stop, video renderers only change autoplay; other renderers are shown as well.
            if (!adRenderer.hasVideo()) {
                adRenderer.show();
            }
        }
    }

    public void setBackgroundResource(int resid) {
        if (adRenderer != null) {
            adRenderer.setCardBackgroundResource(resid);
        }
    }

    public int getDuration() {
        // Returns 0 before start, when there is no slot.
        return streamAd != null ? streamAd.getDuration() : 0;
    }

    public StreamHelper.TransientProperties getProperties() {
        return properties;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void resetStartTime() {
        // Moves the start timestamp to now; start itself also sets it on every call.
        this.startTime = System.currentTimeMillis();
    }

    public String getStreamId() {
        return streamId;
    }

    public void release() {
        if (adRenderer != null) {
            // The view is detached before the renderer is destroyed. adRenderer keeps its
            // reference, so isReady and play still reach it afterwards.
            adRenderer.detachView();
            adRenderer.destroy();
        }

        if (context != null) {
            // Any exception from clearing the container is caught, so the context is still
            // cleared.
            try {
                if (adContainer != null) {
                    adContainer.removeAllViews();
                }
            } catch(Exception e) {

            }
            // From now on, a null context makes start and dispatchEvent skip all their work.
            context = null;
        }
    }

    public boolean isVideoAd() {
        return streamAd != null ? AdFormat.isVideo(streamAd.getFormat()) : false;
    }

    public boolean isReady() {
        // Returns false until start has created a renderer.
        return adRenderer != null ? adRenderer.isCached() : false;
    }
}
