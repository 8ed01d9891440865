/*
 * Enumerates four creative media kinds: video, image, web view and motion picture.
 */
package com.ad.stream.model.format;

/**
 * 广告物料类型
 */
public enum CreativeType {
    VIDEO, IMAGE, WEBVIEW, MOTION_PICTURE;
}
