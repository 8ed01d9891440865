package com.ads.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** Device and app identity values for macros and reports. */
public final class DeviceUtil {
    public enum PowerState { CHARGING, ON_BATTERY, UNKNOWN }

    /** The device status that the background fetch reports: power state and network type. */
    public static class Snapshot {
        public PowerState state;
        public String detail;
    }

    private DeviceUtil() {
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The SDK's own id for this install, made once and kept in its preferences. */
    public static String getCrystalId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ad_sdk_identity", Context.MODE_PRIVATE);
        String id = prefs.getString("crystal_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("crystal_id", id).apply();
        }
        return id;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The network operator's MCC and MNC, or "" when there is none. */
    public static String getMobileCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = telephony == null ? null : telephony.getNetworkOperator();
        return code == null ? "" : code;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static int getCoreVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isActivityDeclared(Context context, String className) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The application context is enough for the SDK's views. */
    public static boolean shouldKeepActivityContext() {
        return false;
    }

    public static JSONObject getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("device_id", getDeviceId(context));
            info.put("model", getDeviceModel());
            info.put("manufacturer", getManufacturer());
            info.put("os_version", getOsVersion());
            info.put("app_version", getAppVersion(context));
        } catch (JSONException e) {
            AdLogger.error(e);
        }
        return info;
    }

    public static JSONObject getActivityInfo(Activity activity) {
        JSONObject info = new JSONObject();
        try {
            info.put("activity", activity == null ? "" : activity.getClass().getName());
        } catch (JSONException e) {
            AdLogger.error(e);
        }
        return info;
    }

    public static Snapshot getSnapshot(Context context) {
        Snapshot snapshot = new Snapshot();
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (status == -1) {
            snapshot.state = PowerState.UNKNOWN;
        } else if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            snapshot.state = PowerState.CHARGING;
        } else {
            snapshot.state = PowerState.ON_BATTERY;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        snapshot.detail = network == null ? "offline" : network.getTypeName();
        return snapshot;
    }
}
