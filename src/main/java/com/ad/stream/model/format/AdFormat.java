/*
 * Names every ad layout the player knows, grouped by placement (splash, stream, content, pause
 * card, banner, native), and maps an incoming name string to one of them. parse upper-cases the
 * text, folds each stream and content variant onto the matching pause-card constant, and drops the
 * portrait tag from the rotating splash2 video; any name it can't match yields UNKNOWN. The static
 * is* helpers classify a format either by a fixed set of constants or by a substring of its name,
 * so their answers depend on how the constants are spelled.
 */
package com.ad.stream.model.format;

import com.ads.util.AdLogger;

import java.util.Locale;

/**
 * 广告格式枚举
 */
public enum AdFormat {
    /**
     * Returned by parse for any unmatched or null name, so callers treat it as the failure value.
     */
    UNKNOWN, // 未知
    // 开屏
    SPLASH_VIDEO_ENDCARD, // 视频尾帧
    SPLASH_VIDEO_SYNCHCARD, // 视频伴随
    SPLASH_VIDEO_APPCARD, // 视频应用列表
    SPLASH_VIDEO_BRANDCARD, // 视频品牌列表
    SPLASH_VIDEO_STICKER, // 视频角标
    SPLASH_VIDEO_ROTATE, // 视频绕3D球体旋转
    SPLASH_VIDEO_CUSTOMCARD, // 视频自定义列表
    SPLASH_VIDEO_GENERAL, // 开屏视频
    SPLASH2_VIDEO_GENERAL_L, // 横屏视频
    SPLASH2_VIDEO_GENERAL_P, // 竖屏视频
    SPLASH2_VIDEO_VAST_P, // VAST视频
    SPLASH2_VIDEO_APPINSTALL_L, // 横屏应用安装
    SPLASH2_VIDEO_ROTATE_P, // 新版视频绕3D球体旋转
    SPLASH2_VIDEO_ROTATE, // 老版视频绕3D球体旋转
    SPLASH2_WEBVIEW, // 开屏新网页
    SPLASH_WEBVIEW, // 开屏网页
    SPLASH_ANIMATION,  // 开屏动图
    SPLASH_ANIMATION_GENERAL, // 开屏动图
    SPLASH_IMAGE, // 默认静图
    SPLASH_IMAGE_GENERAL, // 开屏静图
    SPLASH2_IMAGE_GENERAL_L, // 横屏图片
    SPLASH2_IMAGE_GENERAL_P, // 竖屏图片
    SPLASH2_IMAGE_APPINSTALL_L, // 横屏应用安装
    SPLASH2_IMAGE_APPINSTALL_P, // 竖屏应用安装
    SPLASH_MULTISTREAM, // 全景开屏
    SPLASH_MULTISTREAM_LBS, // 位置链接开屏

    //信息流
    STREAM_VIDEO_PULLDOWN, // 视频下拉式
    STREAM_VIDEO_APPCARD, // 视频应用列表
    STREAM_VIDEO_BRANDCARD, // 视频品牌列表
    STREAM_VIDEO_SYNCHCARD, // 视频伴随
    STREAM_VIDEO_CUSTOMCARD, // 视频自定义列表
    STREAM_ANIMATION, // 信息流动图未知
    STREAM_ANIMATION_APPCARD, // 动图应用列表
    STREAM_ANIMATION_BRANDCARD, // 动图品牌列表
    STREAM_ANIMATION_VBRANDCARD, // 双图品牌列表
    STREAM_ANIMATION_CUSTOMCARD, // 动图自定义列表
    STREAM_IMAGE, // 信息流静图未知
    STREAM_IMAGE_APPCARD, // 静图应用列表
    STREAM_IMAGE_BRANDCARD, // 静图品牌列表

    //内容流
    CONTENT_VIDEO_PULLDOWN, // 视频下拉式
    CONTENT_VIDEO_APPCARD, // 视频应用列表
    CONTENT_VIDEO_BRANDCARD, // 视频品牌列表
    CONTENT_VIDEO_SYNCHCARD, // 视频伴随
    CONTENT_VIDEO_CUSTOMCARD, // 视频自定义列表
    CONTENT_ANIMATION, // 内容流动图未知
    CONTENT_ANIMATION_APPCARD, // 动图应用列表
    CONTENT_ANIMATION_BRANDCARD, // 动图品牌列表
    CONTENT_ANIMATION_VBRANDCARD, // 双图品牌列表
    CONTENT_ANIMATION_CUSTOMCARD, // 动图自定义列表
    CONTENT_IMAGE, // 内容流静图未知
    CONTENT_IMAGE_APPCARD, // 静图应用列表
    CONTENT_IMAGE_BRANDCARD, // 静图品牌列表

    //暂停贴
    CARD_VIDEO_GENERAL, // 视频未知
    CARD_VIDEO_PULLDOWN, // 视频下拉式
    CARD_VIDEO_APPCARD, // 视频应用列表
    CARD_VIDEO_BRANDCARD, // 视频品牌列表
    CARD_VIDEO_SYNCHCARD, // 视频伴随
    CARD_VIDEO_CUSTOMCARD,  // 视频自定义列表
    CARD_VIDEO_POSTER, // 视频海报
    CARD_VIDEO_VAST, // 视频VAST
    CARD_VIDEO_VPAID, // 视频VPAID
    CARD_ANIMATION_GENERAL, // 暂停贴动图未知
    CARD_ANIMATION_CUSTOMCARD, // 动图自定义列表
    CARD_ANIMATION_APPCARD, // 动图应用列表
    CARD_ANIMATION_BRANDCARD, // 动图品牌列表
    CARD_ANIMATION_VBRANDCARD, // 双图品牌列表
    CARD_ANIMATION_POSTER, // 动图海报
    CARD_ANIMATION_SWIPE, // 9宫格滑动
    CARD_ANIMATION_SWIPE_BRANDCARD,  // 滑动品牌列表
    CARD_ANIMATION_SLIDER, // 动图滑动列表
    CARD_IMAGE_GENERAL, // 暂停贴静图未知
    CARD_IMAGE_APPCARD, // 静图应用列表
    CARD_IMAGE_BRANDCARD, // 静图品牌列表
    CARD_IMAGE_POSTER, // 静图海报
    CARD_IMAGE_PANORAMIC, // 静图全景

    //Banner广告
    BANNER_VIDEO_SYNCHCARD, // 视频伴随
    BANNER_ANIMATION, // 横幅动图
    BANNER_IMAGE, // 横幅静图

    //原生广告
    NATIVE_IMAGE, // 原生静图
    NATIVE_VIDEO, // 原生视频
    NATIVE_VIDEO_VPAID, // 原生VPAID
    NATIVE_ANIMATION; // 原生动图

    /**
     * 根据名字解析格式
     *
     * @param value 名字
     * @return 广告格式对象
     */
    public static AdFormat parse(String value) {
        AdFormat retValue;
        try {
            // Locale.US keeps upper-casing stable on devices whose default locale changes letters,
            // such as a Turkish locale turning i into a dotted capital; e.g. "card_video_vast"
            // becomes CARD_VIDEO_VAST.
            retValue = AdFormat.valueOf(value.toUpperCase(Locale.US));
            // Stream and content names are collapsed onto the pause-card constant with the same
            // media and layout, so later code only sees CARD_* for those layouts; e.g.
            // "content_image" becomes CARD_IMAGE_GENERAL and "stream_animation" becomes
            // CARD_ANIMATION_GENERAL.
            switch (retValue) {
                case STREAM_VIDEO_PULLDOWN:
                case CONTENT_VIDEO_PULLDOWN:
                    retValue = CARD_VIDEO_PULLDOWN;
                    break;
                case STREAM_VIDEO_APPCARD:
                case CONTENT_VIDEO_APPCARD:
                    retValue = CARD_VIDEO_APPCARD;
                    break;
                case STREAM_VIDEO_BRANDCARD:
                case CONTENT_VIDEO_BRANDCARD:
                    retValue = CARD_VIDEO_BRANDCARD;
                    break;
                case STREAM_VIDEO_SYNCHCARD:
                case CONTENT_VIDEO_SYNCHCARD:
                    retValue = CARD_VIDEO_SYNCHCARD;
                    break;
                case STREAM_VIDEO_CUSTOMCARD:
                case CONTENT_VIDEO_CUSTOMCARD:
                    retValue = CARD_VIDEO_CUSTOMCARD;
                    break;
                case STREAM_ANIMATION:
                case CONTENT_ANIMATION:
                    retValue = CARD_ANIMATION_GENERAL;
                    break;
                case STREAM_ANIMATION_APPCARD:
                case CONTENT_ANIMATION_APPCARD:
                    retValue = CARD_ANIMATION_APPCARD;
                    break;
                case STREAM_ANIMATION_BRANDCARD:
                case CONTENT_ANIMATION_BRANDCARD:
                    retValue = CARD_ANIMATION_BRANDCARD;
                    break;
                case STREAM_ANIMATION_VBRANDCARD:
                case CONTENT_ANIMATION_VBRANDCARD:
                    retValue = CARD_ANIMATION_VBRANDCARD;
                    break;
                case STREAM_ANIMATION_CUSTOMCARD:
                case CONTENT_ANIMATION_CUSTOMCARD:
                    retValue = CARD_ANIMATION_CUSTOMCARD;
                    break;
                case STREAM_IMAGE:
                case CONTENT_IMAGE:
                    retValue = CARD_IMAGE_GENERAL;
                    break;
                case STREAM_IMAGE_APPCARD:
                case CONTENT_IMAGE_APPCARD:
                    retValue = CARD_IMAGE_APPCARD;
                    break;
                case STREAM_IMAGE_BRANDCARD:
                case CONTENT_IMAGE_BRANDCARD:
                    retValue = CARD_IMAGE_BRANDCARD;
                    break;
                // The portrait rotating video is treated as SPLASH2_VIDEO_ROTATE; execution then
                // runs into default, which only leaves the switch.
                case SPLASH2_VIDEO_ROTATE_P: // 将P标签去掉
                    retValue = SPLASH2_VIDEO_ROTATE;
                default:
                    break;
            }
        } catch (Exception e) {
            // valueOf throws IllegalArgumentException for an unknown name, and a null value throws
            // NullPointerException at toUpperCase; both end here as UNKNOWN.
            AdLogger.warn("Un-support ad format: %s", value);
            retValue = AdFormat.UNKNOWN;
        }

        return retValue;
    }

    /**
     * Tests the name prefix, so every SPLASH2_* constant counts, including SPLASH2_WEBVIEW and
     * both rotate variants; a null format throws NullPointerException.
     */
    public static boolean isSplash2(AdFormat format) {
        return format.toString().startsWith("SPLASH2");
    }

    /**
     * Only the two plain splash2 image layouts count; the splash2 app-install images return false.
     */
    public static boolean isSplash2GeneralImage(AdFormat format) {
        return (format == AdFormat.SPLASH2_IMAGE_GENERAL_P)
                || (format == AdFormat.SPLASH2_IMAGE_GENERAL_L);
    }

    /**
     * True only for the four splash2 constants ending in _L; every other format, including those
     * with no orientation suffix, is reported as not landscape.
     */
    public static boolean isLandscape(AdFormat format) {
        boolean retValue = false;
        switch (format) {
            case SPLASH2_IMAGE_GENERAL_L:
            case SPLASH2_IMAGE_APPINSTALL_L:
            case SPLASH2_VIDEO_GENERAL_L:
            case SPLASH2_VIDEO_APPINSTALL_L:
                retValue = true;
                break;
            default:
                break;
        }
        return retValue;
    }

    /**
     * Matches VIDEO anywhere in the name, so SPLASH2_VIDEO_VAST_P, CARD_VIDEO_VPAID and
     * NATIVE_VIDEO all count, while SPLASH_WEBVIEW does not.
     */
    public static boolean isVideo(AdFormat format) {
        return format.toString().contains("VIDEO");
    }

    /**
     * CARD_IMAGE_PANORAMIC is the only constant containing PANORAMIC; a new constant with that
     * word is picked up without changing this method.
     */
    public static boolean isPanoramic(AdFormat format) {
        return format.toString().contains("PANORAMIC");
    }

    /**
     * Lists the VPAID constants explicitly rather than by substring, so a new VPAID format must be
     * added to this switch.
     */
    public static boolean isVpaid(AdFormat format) {
        boolean retValue = false;
        switch (format) {
            case CARD_VIDEO_VPAID:
            case NATIVE_VIDEO_VPAID:
                retValue = true;
                break;
            default:
                break;
        }
        return retValue;
    }
}
