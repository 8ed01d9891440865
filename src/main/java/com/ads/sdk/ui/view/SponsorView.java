/*
 * Forwards each change of the window's visibility to a BaseAdView.VisibilityListener once one is
 * set; changes before that are not reported.
 */
package com.ads.sdk.ui.view;

import android.content.Context;
import android.view.View;

import com.a.d.p.c.layouts.BaseAdView;

/** A transparent view over the card that tells its listener when the window's visibility changes. */
public class SponsorView extends View {
    private BaseAdView.VisibilityListener listener;

    public SponsorView(Context context) {
        super(context);
    }

    public void setListener(BaseAdView.VisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (listener != null) {
            // The listener gets the raw value, such as View.VISIBLE or View.GONE.
            listener.onVisibilityChanged(visibility);
        }
    }
}
