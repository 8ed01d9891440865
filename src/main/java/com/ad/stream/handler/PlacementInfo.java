package com.ad.stream.handler;

import java.util.List;

import org.json.JSONObject;

/**
 * Read-only accessors for the SDK core's identity, mode, network type and configuration.
 */
public interface PlacementInfo {

	List<String> getPlacementIds();

	long getCurrentTime();

	String getFormat();

	String getAppId();

	int getSdkVersion();

	int getSdkMode();

	boolean isEnabled();

	String getBaseUrl();

	String getTitle();

	int getNetworkType();

	boolean isRewarded();

	JSONObject getExtras();

	String getDeviceId();

	int getStatus();

}
