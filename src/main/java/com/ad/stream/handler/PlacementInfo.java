package com.ad.stream.handler;

import java.util.List;

import org.json.JSONObject;

/**
 * Read-only accessors for a placement's scheduling, tracking and display settings.
 */
public interface PlacementInfo {

	List<String> getPlacementIds();

	long getExpireTime();

	String getFormat();

	String getCampaignId();

	int getMaxCount();

	int getPriority();

	boolean isEnabled();

	String getTrackingUrl();

	String getTitle();

	int getRetryCount();

	boolean isRewarded();

	JSONObject getExtras();

	String getType();

	int getStatus();

}
