/*
 * Lists the slots an ad's assets can fill and maps profile keys to them by name.
 */
package com.ads.sdk.model.asset;

import java.util.Locale;

/**
 * The slot an asset fills in an ad; its name is the asset's key in the profile's "assets" object,
 * the constant's name in lower case.
 */
public enum AssetType {
    IMAGE1, IMAGE2, IMAGE3, IMAGE4, IMAGE5, IMAGE6, IMAGE7, IMAGE8,
    VIDEO, COVER, VPAID,
    ENDCARD1, ENDCARD2, ENDCARD3,
    CUSTOMCARD, BRANDCARD,
    APP_NAME, APP_DESCRIPTION, ACTION_BUTTON,
    ICON, INFO,
    TITLE1, ICON1, CALL_TO_ACTION, DESC1;

    /**
     * Returns null for a name that is no asset type.
     */
    public static AssetType fromName(String name) {
        try {
            // Any failure maps to null: a null name throws before valueOf, and an unmatched one
            // throws IllegalArgumentException; "app_name" gives APP_NAME.
            return valueOf(name.toUpperCase(Locale.US));
        } catch (Exception e) {
            return null;
        }
    }
}
