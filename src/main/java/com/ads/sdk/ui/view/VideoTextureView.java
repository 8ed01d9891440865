/*
 * A TextureView that reports the width and height it was built with as its measured size, unless
 * auto-scale is on; with auto-scale it keeps the size the parent's measure spec gives.
 */
package com.ads.sdk.ui.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

/** The texture a video ad plays on; with auto-scale it fills its given size (or its parent's). */
public class VideoTextureView extends TextureView {
    private int width;
    private int height;
    private boolean autoScale = false;

    public VideoTextureView(Context context) {
        // Zero sizes mean the measure specs always decide the size.
        this(context, 0, 0);
    }

    public VideoTextureView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
        // Requests a layout so the new mode takes effect at the next measure.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A size of zero or less on either side also falls back to the superclass measurement.
        if (!autoScale && width > 0 && height > 0) {
            setMeasuredDimension(width, height);
        }
    }

    /** Frees the texture that the view keeps after its surface is destroyed. */
    public void release() {
        SurfaceTexture texture = getSurfaceTexture();
        if (texture != null) {
            texture.release();
        }
    }
}
