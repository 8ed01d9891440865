/*
 * Value object for a rectangle read from JSON by AdOptions.parse; each missing field defaults to
 * 0.
 */
package com.ad.stream.model.option;

import org.json.JSONObject;

/**
 * 有效点击区域
 */
public class EngageArea {
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;

    /**
     * Package-private, so only code in this package builds instances.
     */
    static EngageArea parse(JSONObject json) {
        EngageArea ret = new EngageArea();

        ret.x = json.optInt("x", 0);
        ret.y = json.optInt("y", 0);
        ret.width = json.optInt("width", 0);
        ret.height = json.optInt("height", 0);

        return ret;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
