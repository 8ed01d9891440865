/*
 * A RelativeLayout that hands nearly all work to a StreamAdSession built with this view. Setup
 * goes through initProperties and playback through start and stop, while the session answers
 * queries about visibility, readiness and page-key matching. Every forwarding method checks the
 * session for null and falls back to false, 0, null or no action. touch and getLeastUsedTime share
 * the session's start time: touch resets it and getLeastUsedTime reads it back.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.ad.stream.StreamAdSession;
import com.ads.sdk.model.AdSlot;

public class InstreamADView extends RelativeLayout {

	private StreamAdSession delegate = null;
	
	/**
	 * 构造方法。
	 * 
	 * @param context
	 */
	public InstreamADView(Context context) {
		super(context);
		
		// The session is given this view so it can act on it. Until this line runs the field is
		// null, so any overridden method called from the super constructor does nothing.
		delegate = new StreamAdSession(context, this);
	}

	/**
	 * 根据页面 key 和可见范围计算广告视图中的广告是否在屏幕上可见。
	 */
	public boolean isVisible(String pageKey, int startIndex, int endIndex) {
		
		// startIndex and endIndex are passed unchanged, and the session decides whether the ad for
		// pageKey falls within them.
		return (delegate != null)? delegate.isWithinRange(pageKey, startIndex, endIndex) : false; 
	}
	
	public void destroy() {
		if( delegate != null ) {
			delegate.release();
		}
	}
	
	public void touch() {
		if( delegate != null ) {
			delegate.resetStartTime();
		}
	}
	
	public void onShow() {
	}
	
	public void onHide() {
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		
		if( delegate != null ) {
			delegate.setBackgroundResource(resid);
		}
	}
	
	@Override
	public void setBackgroundColor(int color) {
		
		if( delegate != null ) {
			delegate.setBackgroundColor(color);
		}
	}
	
	@Override
	public void setBackgroundDrawable(Drawable background) {

		if( delegate != null ) {
			delegate.setBackgroundDrawable(background);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setBackground(Drawable background) {
		
	}
	
	/**
	 * 启动原生广告。
	 */
	public void start() {
		
		if( delegate != null ) {
			delegate.play();
		}
	}
	
	/**
	 * 停止更新原生广告。
	 */
	public void stop() {

		if( delegate != null ) {
			delegate.stop();
		}
	}
	
	public void reset() {
		
	}
	
	/**
	 * 检测广告是否可用（广告视图中是否有广告可用）。
	 * 
	 * @return 广告可用则返回 true；否则返回 false。
	 */
	public boolean isAvailableAttachToWindow() {
		
		return (delegate != null)?delegate.isReady() : false;
	}
	
	/**
	 * 取得广告的 ID。
	 * 
	 * @return 广告 ID。
	 */
	public int getADID() {
		
		return (delegate != null)?delegate.getDuration() : 0;
	}
	
	public boolean isMatchPageKey(String pageKey, int count) {
		
		return (delegate != null)?delegate.matchesPosition(pageKey, count) : false;
	}

	public String getKey() {
		
		return (delegate != null)?delegate.getStreamId() : null;
	}

	public StreamHelper.TransientProperties getProps() {
		return (delegate != null)?delegate.getProperties() : null;
	}

	public long getLeastUsedTime() {
		return (delegate != null)?delegate.getStartTime() : 0;
	}

	/**
	 * adslot is typed Object but cast to AdSlot, so any other non-null object throws
	 * ClassCastException here.
	 */
	public void initProperties(int place, String placement, String pageKey,
			Object adslot, StreamHelper.TransientProperties props, int width,
			boolean hasBackground) {
		
		if( delegate != null ) {
			delegate.start(placement, pageKey, (AdSlot)adslot, props, width, hasBackground);
		}
	}
	
	/**
	 * 检测广告是否为视频广告。
	 * 
	 * @return 视频广告返回 true，否则返回 false。
	 */
	public boolean hasVideoContent() {
		
		return (delegate != null)?delegate.isVideoAd() : false;
	}
}
