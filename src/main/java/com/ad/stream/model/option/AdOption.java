package com.ad.stream.model.option;

import com.ads.util.AdLogger;

import java.util.Locale;

/**
 * 广告选项枚举
 */
public enum AdOption {
    INVALID, // 无效选项
    DISPLAY_TIME, // 显示时间
    TRANSITION_TIME, // 过渡时间
    SPEED, // 播放速度
    SHUFFLE, // 列表随机
    PRESENTATION_TIME1, // 混合开屏时间1
    PRESENTATION_TIME2, // 混合开屏时间2
    PRESENTATION_TIME3, // 混合开屏时间3
    ENGAGE_AREA, // 有效区域
    DISMISS_TIME; // 关闭时间

    /**
     * 解析选项
     *
     * @param value 选项名
     * @return {@link AdOption}对象
     */
    public static AdOption parse(String value) {
        // Case-insensitive. Unknown or null names are logged and map to INVALID instead of
        // throwing.
        AdOption retValue;
        try {
            retValue = AdOption.valueOf(value.toUpperCase(Locale.US));
        } catch (Exception e1) {
            AdLogger.error(e1);
            retValue = AdOption.INVALID;
        }
        return retValue;
    }
}
