/*
 * Holds the values that ad macros expand to, keyed by macro name without the "${}" wrapper. The
 * constructor fills a map with device, locale, identity and config values through put, which turns
 * null into an empty string. Three built-in names are computed from the Clock on each lookup
 * instead of being stored. has and getValue check the built-in names before the map, so a stored
 * entry under one of those names is never returned. Map access goes through synchronized methods.
 */
package com.ads.macros;

import android.content.Context;
import android.os.Build;

import com.ads.sdk.config.AdConfig;
import com.ad.stream.sdk.SdkInfo;
import com.ad.stream.sdk.VpaidConfig;
import com.ads.util.AdLogger;
import com.ads.util.Clock;
import com.ads.util.DeviceUtil;
import com.ads.util.ScreenUtil;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

public class MacroValues {

    /**
     * Names answered by builtInValue at lookup time; they are checked before the map in has and
     * getValue.
     */
    private static final Set<String> BUILT_IN_MACROS = new HashSet<>(Arrays.asList(new String[]{"CACHEBUSTER", "NOW", "TIMESTAMP"}));

    // Helper variables
    private Clock clock;

    // Values
    private Map<String, String> values;

    public MacroValues(AdConfig adConfig) {
        // The clock and map must be set before fillDefaults runs, since put writes to the map and
        // the built-in values read the clock.
        clock = adConfig.getClock();
        values = new HashMap<>();
        fillDefaults(adConfig);
    }

    private String builtInValue(String macro) {
        // builtin macros can depend on the Clock at the time of the call so the value cannot be
        // cached
        if (macro.equals("CACHEBUSTER")) {
            // CACHEBUSTER and NOW give the same result: the clock's current value as a decimal
            // string.
            return String.valueOf(clock.now());
        } else if (macro.equals("NOW")) {
            return String.valueOf(clock.now());
        } else if (macro.equals("TIMESTAMP")) {
            // The pattern gives millisecond precision and a numeric zone offset such as "+0000",
            // using the default time zone.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            return formatter.format(new Date(clock.now()));
        }

        // Only reached for a name outside BUILT_IN_MACROS, which getValue never passes in.
        return "";
    }

    /**
     * Public and unsynchronized, but each put is synchronized. Calling it again overwrites
     * existing keys with fresh values, and keys added through put by other code stay in place.
     */
    public void fillDefaults(AdConfig adConfig) {
        Context context = adConfig.getContext();
        put("CRYSTAL_ID", DeviceUtil.getCrystalId(context));
        put("DEVICE_ID", adConfig.getDeviceId());
        put("SDK_VERSION", String.valueOf(SdkInfo.VERSION));
        put("TEST_MODE", adConfig.isTestMode() ? "Y" : "N");
        put("APP_VERSION", DeviceUtil.getAppVersion(context));
        put("OS_TYPE", "0");
        put("OS_VERSION", DeviceUtil.getOsVersion());
        put("DEVICE_MODEL", DeviceUtil.getDeviceModel().trim().toLowerCase());
        put("MANUFACTURER", DeviceUtil.getManufacturer().trim().toLowerCase());
        // If encoding throws, the error is logged and DEVICE_MODEL_ENC is left out, so has reports
        // it missing and getValue returns "".
        try {
            put("DEVICE_MODEL_ENC", URLEncoder.encode(DeviceUtil.getDeviceModel().trim().toLowerCase(), "UTF-8"));
        } catch (Exception e) {
            AdLogger.error(e);
        }

        try {
            put("MANUFACTURER_ENC", URLEncoder.encode(DeviceUtil.getManufacturer().trim().toLowerCase(), "UTF-8"));
        } catch (Exception e) {
            AdLogger.error(e);
        }
        put("SCREEN_WIDTH", String.valueOf(ScreenUtil.getScreenWidth()));
        put("SCREEN_HEIGHT", String.valueOf(ScreenUtil.getScreenHeight()));
        put("IDFA", adConfig.getIdfa());
        put("IDFA_MD5", adConfig.getIdfaMd5());
        put("IDFA_SHA1", adConfig.getIdfaSha1());
        put("ANDROID_ID", adConfig.getAndroidId());
        put("ANDROID_ID_MD5", adConfig.getAndroidIdMd5());
        String dntOn = adConfig.isDoNotTrack() ? "1" : "0";
        put("DNT", dntOn);
        put("DNT_ON", dntOn);
        // A tablet maps to "2" and any other device to "1".
        put("DEVICE_TYPE", String.valueOf(ScreenUtil.isTablet() ? 2 : 1));
        put("MOBILE_CODE", DeviceUtil.getMobileCode(context));
        put("LANGUAGE2", Locale.getDefault().getLanguage().trim().toLowerCase());
        // getISO3Language throws MissingResourceException when no three-letter code exists, so an
        // empty value is stored instead.
        try {
            put("LANGUAGE3", Locale.getDefault().getISO3Language().trim().toLowerCase());
        } catch (MissingResourceException e) {
            put("LANGUAGE3", "");
        }
        put("COUNTRY2", Locale.getDefault().getCountry().trim().toLowerCase());
        try {
            put("COUNTRY3", Locale.getDefault().getISO3Country().trim().toLowerCase());
        } catch (MissingResourceException e) {
            put("COUNTRY3", "");
        }
        put("CONNECTION_TYPE", "0");
        // GEO_ID is only stored when a geo group id exists, so the two keys are present together
        // or not at all.
        if (adConfig.getGeoGroupId() != null) {
            put("GEO_GROUP_ID", adConfig.getGeoGroupId());
            put("GEO_ID", String.valueOf(adConfig.getGeoId()));
        }

        if (adConfig.getIp() != null) {
            put("IP", adConfig.getIp());
        }
        if (adConfig.getIpv6() != null) {
            put("IPV6", adConfig.getIpv6());
        }

        put("SUPPORT_NATIVE_VAST", "Y");
        put("UNIT_SUPPORT_LEVEL", "1");
        String ua = adConfig.getUserAgent();
        put("UA", ua);
        try {
            put("UA_ENC", URLEncoder.encode(ua, "utf-8"));
        } catch (Exception e) {
            AdLogger.error(e);
        }
        put("UG", adConfig.getUnitGroup());

        // Below API 21 (Lollipop) the VPAID script version is an empty string.
        String vpaidScriptVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ("" + VpaidConfig.SCRIPT_VERSION) : "";
        put("VPAID_SCRIPT_VERSION", vpaidScriptVersion);

    }

    public synchronized void put(String key, String value) {
        // Storing "" instead of null keeps getValue from ever returning null.
        if (value == null) {
            value = "";
        }
        values.put(key, value);
    }

    /**
     * check the macro key valid or not.
     *
     * @param key the macro key without "${}"
     * @return true when key is valid (key equals one of the built-in macros
     * or exists in the key values).
     */
    public synchronized boolean has(String key) {
        return BUILT_IN_MACROS.contains(key) || values.containsKey(key);
    }

    /**
     * @param key the key of the value to get from the MacroValues store
     * @return the value
     */
    public synchronized String getValue(String key) {
        // A built-in name wins even if put stored a value under the same key.
        if (BUILT_IN_MACROS.contains(key)) {
            return builtInValue(key);
        } else if (values.containsKey(key)) {
            return values.get(key);
        } else {
            // Unknown keys also give "", so use has to tell a missing key from an empty value.
            return "";
        }
    }

    public synchronized void remove(String key) {
        // Only stored entries are affected, so a built-in name still answers after remove.
        values.remove(key);
    }
}
