package com.ad.stream.model.format;

/**
 * 渲染模式
 */
public enum DisplayMode {
    /**
     * Two render modes; DEFAULT is the ordinary, non-panoramic layout.
     */
    DEFAULT, // 默认
    PANORAMIC // 全景模式
}
