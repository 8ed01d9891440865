/*
 * Defines the factory contract for building BaseAdView instances from a context, an ad type, an ad
 * slot and an event listener. The listener gathers the callbacks a view can raise: impressions,
 * clicks, show and hide, errors, plain video progress, VAST quartiles, and audio and replay
 * actions.
 */
package com.a.d.p.c.layouts;

import android.content.Context;

import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;

import java.util.List;

public interface AdFactory {

    public interface AdEventListener {

        public void onImpression(String url);

        public void onClick(String creativeId);

        public void onHide();

        public void onShow();

        public void onDismiss();

        public void onStart();

        public void onStop();

        public void onAdError(String context);

        public void onVideoStart();

        public void onVideoProgress(int current, int duration);

        public void onVideoEnd();

        public void onVastVideoStart();

        public void onVastVideoFirstQuartile();

        public void onVastVideoMidpoint();

        public void onVastVideoThirdQuartile();

        public void onVastVideoComplete();

        public void onVastVideoProgress(List<String> keys);

        public void onVastVideoPause();

        public void onVastVideoResume();

        public void onUnmute(String creativeId);

        public void onReplay(String creativeId);

        public void onVastRewind();

        public void onMute(String creativeId);

        void onRenderError();
    }


    /**
     * Every factory in these views returns a new view on each call and passes all four arguments
     * to its constructor.
     */
    BaseAdView createAd(Context context, AdType adType, AdSlot adSlot, AdEventListener listener);
}
