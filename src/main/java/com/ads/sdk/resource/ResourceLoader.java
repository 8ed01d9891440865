/*
 * Opens an image bundled on the classpath by name, decodes it into a bitmap and wraps it as a
 * drawable against the context's resources.
 */
package com.ads.sdk.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the SDK's own images by file name from the jar: they sit beside this class, in
 * com/ads/sdk/resource/images/ on the classpath.
 */
public class ResourceLoader {
    private final Context context;

    private ResourceLoader(Context context) {
        this.context = context;
    }

    public static ResourceLoader getInstance(Context context) {
        return new ResourceLoader(context);
    }

    /** The image, or null when the SDK ships none under that name. */
    public Drawable getDrawable(String fileName) {
        // The path is relative, so it resolves inside this class's package; try-with-resources
        // closes the stream on every path.
        try (InputStream in = ResourceLoader.class.getResourceAsStream("images/" + fileName)) {
            // A missing resource gives a null stream and an undecodable one gives a null bitmap;
            // both end in null rather than an exception.
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            return null;
        }
    }
}
