/*
 * Builds Action objects for tracking: one method wraps a fixed event URL in a NoOpAction, the
 * other chooses an Action subclass from the JSON action field and lets it parse the rest of the
 * object. createAction returns null when that parse reports failure or anything throws, so callers
 * must check for null.
 */
package com.ad.stream.tracking;

import com.ad.stream.event.EventType;
import com.ads.sdk.model.action.Action;
import com.a.d.o.action.NoOpAction;
import com.a.d.o.action.DataAction;
import com.a.d.o.action.LinkAction;
import com.a.d.o.action.TrackingAction;
import com.a.d.o.action.InstallAction;
import com.ads.util.AdLogger;

import org.json.JSONObject;

import java.util.Locale;

/**
 * 第三方监测动作工厂类
 */
public class TrackingActionFactory {
    /**
     * 创建动作(回调URL)
     * @param eventType 回调URL的事件类型
     * @param isThirdParty 是否为第三方监测
     */
    public static Action createUrlAction(EventType eventType, boolean isThirdParty) {
        // The URL comes from EventType.toUrl for the event; isThirdParty is passed through
        // unchanged.
        String url = EventType.toUrl(eventType);
        return new NoOpAction(url, url, isThirdParty);
    }

    /**
     * 由JSON创建动作
     * @param isThirdParty 是否为第三方监测
     * @param jsonObject Action的JSON数据
     */
    public static Action createAction(boolean isThirdParty, JSONObject jsonObject) {
        Action retValue = null;
        try {
            // Matched case-insensitively; a missing or unrecognised action falls back to
            // NoOpAction.
            String actionStr = jsonObject.optString("action", "").toUpperCase(Locale.US);

            Action action;
            if (actionStr.equals("REDIRECT")) {
                action = new LinkAction();
            } else if (actionStr.equals("INSTALL")) {
                action = new InstallAction();
            } else if (actionStr.equals("TRACKING")) {
                action = new TrackingAction();
            } else if (actionStr.equals("CUSTOM")) {
                action = new DataAction();
            } else {
                action = new NoOpAction();
            }

            // construct action
            if (action == null || action.parse(jsonObject)) {
                retValue = action;
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }
        return retValue;
    }
}
