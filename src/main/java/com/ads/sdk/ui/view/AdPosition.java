/*
 * A plain holder whose public fields carry a view's visible rectangle, height and percentage.
 */
package com.ads.sdk.ui.view;

import android.graphics.Rect;

/** Where an ad view is on screen, as AdScheduler last measured it. */
public class AdPosition {
    public Rect visibleRect;
    public int visibleHeight;
    public int percentage;
}
