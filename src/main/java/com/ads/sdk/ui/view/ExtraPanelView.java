package com.ads.sdk.ui.view;

import android.content.Context;
import android.widget.RelativeLayout;

/** A panel a video card may show beside its controls; the cards only hide it. */
public class ExtraPanelView extends RelativeLayout {
    public ExtraPanelView(Context context) {
        super(context);
    }
}
