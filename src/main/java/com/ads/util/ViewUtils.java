package com.ads.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.d.imagecache.ImageCache;

/** View and thread helpers shared by the SDK's views. */
public final class ViewUtils {
    /** Decoded creative images, an eighth of the heap at most. */
    private static final ImageCache imageCache = new ImageCache(Integer.MIN_VALUE);

    private ViewUtils() {
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Decodes the file off the UI thread and sets it on the view through the handler. The last
     * flag is false at every caller and changes nothing.
     */
    public static void loadImage(Context context, final Handler handler, final String filePath,
                                 final ImageView imageView, final String cacheKey, boolean unused) {
        imageCache.requestBitmap(new ImageCache.LoadRequest() {
            @Override
            public void onFileMissing(int pageId, String name) {
            }

            @Override
            public void onBitmapReady(final Bitmap bitmap) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            public void onLoading() {
            }

            @Override
            public String getKey() {
                return cacheKey;
            }

            @Override
            public String getFilePath() {
                return filePath;
            }
        });
    }

    /** True when at least percent of the view's height is on screen. */
    public static boolean isVisible(View view, int percent) {
        int height = view.getHeight();
        return height > 0 && getVisibleHeight(view) * 100 >= height * percent;
    }

    public static int getVisibleHeight(View view) {
        Rect rect = new Rect();
        return view.getGlobalVisibleRect(rect) ? rect.height() : 0;
    }

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /** Adds the views in order, moving any that has another parent; nulls are skipped. */
    public static void addViews(ViewGroup parent, View[] views) {
        for (View view : views) {
            if (view == null || view.getParent() == parent) {
                continue;
            }
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            parent.addView(view);
        }
    }

    /** Adds the views that are not children yet and brings them all to the front, in order. */
    public static void bringToFront(ViewGroup parent, View[] views) {
        for (View view : views) {
            if (view == null) {
                continue;
            }
            if (view.getParent() != parent) {
                addViews(parent, new View[] { view });
            } else {
                view.bringToFront();
            }
        }
    }

    /** Shows the pressed background while touched and the normal one after; the click still fires. */
    public static View.OnTouchListener createTouchListener(final Drawable pressed, final Drawable normal) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundDrawable(pressed);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.setBackgroundDrawable(normal);
                        break;
                    default:
                        break;
                }
                return false;
            }
        };
    }

    public static Bitmap getBackgroundBitmap(View view) {
        Drawable background = view.getBackground();
        return background instanceof BitmapDrawable ? ((BitmapDrawable) background).getBitmap() : null;
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** A one-line text (ellipsized at the end when singleLine) of the given id, pixel size and colour. */
    public static void setupTextView(TextView view, int id, CharSequence text, int textSizePx, int color,
                                     boolean singleLine, boolean bold, int gravity) {
        view.setId(id);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        view.setTextColor(color);
        if (singleLine) {
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (bold) {
            view.getPaint().setFakeBoldText(true);
        }
        if (gravity != 0) {
            view.setGravity(gravity);
        }
    }
}
