package com.adsdk.core.ui.view.handler;

/** BaseAdView's trackingData; nothing reads or writes it. */
public class TrackingData {
}
