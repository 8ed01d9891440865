package com.ads.util;

import android.content.Context;

import com.ads.sdk.model.asset.Asset;
import com.ads.sdk.model.asset.AssetCollection;
import com.ads.sdk.model.asset.MediaAsset;

import java.io.File;
import java.util.List;

/** Checks on an ad's asset files and content types. */
public final class ListUtils {
    /** The asset's file is already in the asset folder. */
    public static final int STATE_CACHED = 4;

    private ListUtils() {
    }

    /**
     * True when the file of every asset that is downloaded is in the asset folder.
     */
    public static boolean hasAllAssets(Context context, AssetCollection assets) {
        for (Asset asset : assets.values()) {
            if (asset.needsDownload() && assetState(context, asset) != STATE_CACHED) {
                return false;
            }
        }
        return true;
    }

    /**
     * STATE_CACHED when the asset's file is in the asset folder, else 0. Only downloaded (image
     * and video) assets are asked about.
     */
    public static int assetState(Context context, Asset asset) {
        File file = new File(FileStorage.getInstance(context).getRootPath()
                + ((MediaAsset) asset).getFileName());
        return file.exists() ? STATE_CACHED : 0;
    }

    /** True when a unit with video meets a list holding VIDEO. */
    public static boolean intersects(boolean hasVideo, List<Asset.ContentType> types) {
        return hasVideo && types.contains(Asset.ContentType.VIDEO);
    }
}
