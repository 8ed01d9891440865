/*
 * Forwards each splash-ad call to a SplashAdCore built in the constructor from the context and
 * ActivityType. Each method acts only while splashAdCore is non-null, and nothing in this class
 * resets it. release, setListener, setLoadFailed and both setup overloads are synchronized on this
 * instance, while close and both show overloads are not, so those can run alongside a synchronized
 * call.
 */
package com.torrobex.sdk;

import android.content.Context;

import com.ad.stream.SplashAdCore;

import java.util.ArrayList;
import java.util.List;

public class SplashAD {

    private SplashAdCore splashAdCore = null;

    public SplashAD(Context context, ActivityType activityType) {
        splashAdCore = new SplashAdCore(context, activityType);
    }

    /**
     * Close splash AD.
     **/
    public void close(Context context) {
        if (splashAdCore != null) {
            splashAdCore.close(context);
        }
    }

    public synchronized void release() {
        if (splashAdCore != null) {
            splashAdCore.release();
        }
    }

    public synchronized void setListener(SplashAdListener listener) {
        if (splashAdCore != null) {
            splashAdCore.setListener(listener);
        }
    }

    public synchronized void setLoadFailed() {
        if (splashAdCore != null) {
            splashAdCore.setLoadFailed();
        }
    }

    public synchronized void setup(Object object, String rcType, String flickrSize, boolean hasBackground, String serverType) {
        if (splashAdCore != null) {
            splashAdCore.setup(object, rcType, flickrSize, hasBackground, serverType);
        }
    }

    /**
     * The list-based setup passes the content list, the ordered image sizes and both URL arrays to
     * the core unchanged.
     */
    public synchronized void setup(ArrayList<Object> content, List<String> orderedImageSizes, String[] villeOfferUrls, String[] villeClickUrls) {
        if (splashAdCore != null) {
            splashAdCore.setup(content, orderedImageSizes, villeOfferUrls, villeClickUrls);
        }
    }

    public void show() {
        if (splashAdCore != null) {
            splashAdCore.show();
        }
    }

    /**
     * rotation and sec go to the core exactly as given; this class checks neither.
     */
    public void show(int rotation, int sec) {
        if (splashAdCore != null) {
            splashAdCore.show(rotation, sec);
        }
    }

    public interface SplashAdListener {

        /* Closed splash ad */
        void onClosed();

        /* Load splash ad failed */
        void onLoadFailed();

        /* Loaded splash ad */
        void onLoaded();

    }
}
