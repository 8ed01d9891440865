/*
 * An ImageView that reports a fixed display mode to the layout code and asks for at least the
 * width and height it was built with.
 */
package com.ads.sdk.ui.view;

import android.content.Context;
import android.widget.ImageView;

import com.a.d.p.c.layouts.DisplayModeProvider;

/** An image view of a fixed size; in FULL_SCREEN mode it shows only while the ad is full screen. */
public class AdImageView extends ImageView implements DisplayModeProvider {
    private final DisplayMode displayMode;

    public AdImageView(Context context, int width, int height) {
        // Defaults the display mode to NORMAL.
        this(context, width, height, DisplayMode.NORMAL);
    }

    public AdImageView(Context context, int width, int height, DisplayMode displayMode) {
        super(context);
        this.displayMode = displayMode;
        // These set minimums only; layout params can still make the view larger.
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    @Override
    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    @Override
    public void setSize(double width, double height) {
    }
}
