/*
 * Checks how TrackingActionFactory turns an "action" JSON object into an Action subclass, how
 * AdSlot looks actions up by placement key and event type, and that the actions keep their fields
 * through an Android Parcel. The kind is matched case-insensitively, and matching must not depend
 * on the default locale. The parcel tests write each action, rewind, and rebuild it through its
 * CREATOR.
 */
package com.ads.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.a.d.o.action.NoOpAction;
import com.a.d.o.action.DataAction;
import com.a.d.o.action.LinkAction;
import com.a.d.o.action.TrackingAction;
import com.a.d.o.action.InstallAction;
import com.ad.stream.event.EventType;
import com.ad.stream.tracking.TrackingActionFactory;
import com.ads.sdk.model.action.Action;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
    private static Action create(String json) throws Exception {
        return TrackingActionFactory.createAction(false, new JSONObject(json));
    }

    @Test
    public void actionKeyChoosesTheKind() throws Exception {
        // Actions are nested first by placement key ("*" here) and then by event name.
        AdSlot slot = AdSlot.parse(new JSONObject("{\"key\":\"c1\",\"actions\":{\"*\":{"
                + "\"CLICK\":{\"action\":\"REDIRECT\",\"value\":\"http://h/land\"}}}}"));
        Action click = slot.getAction("*", EventType.CLICK);
        assertEquals(LinkAction.class, click.getClass());
        assertEquals("http://h/land", click.getUrl());
        // A missing event or a missing placement key gives null, not a NoOpAction.
        assertNull(slot.getAction("*", EventType.IMPRESSION));
        assertNull(slot.getAction("other", EventType.CLICK));

        assertEquals(InstallAction.class, create("{\"action\":\"install\",\"value\":\"a.b\"}").getClass());
        assertEquals(TrackingAction.class, create("{\"action\":\"TRACKING\",\"value\":[\"http://t\"]}").getClass());
        // An unrecognised kind such as "Custom" becomes a DataAction. "NONE" and a missing action
        // field both become NoOpAction.
        assertEquals(DataAction.class, create("{\"action\":\"Custom\"}").getClass());
        assertEquals(NoOpAction.class, create("{\"action\":\"NONE\"}").getClass());
        assertEquals(NoOpAction.class, create("{}").getClass());
    }

    @Test
    public void lowerCaseKindsMatchInATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            // Under Turkish rules a locale-sensitive upper-casing turns "i" into a dotted capital
            // I, so "install" and "tracking" would not equal INSTALL or TRACKING. These cases pass
            // only if kind matching ignores the default locale.
            Locale.setDefault(new Locale("tr", "TR"));
            assertEquals(LinkAction.class, create("{\"action\":\"redirect\",\"value\":\"http://h/v\"}").getClass());
            assertEquals(InstallAction.class, create("{\"action\":\"install\",\"value\":\"a.b\"}").getClass());
            assertEquals(TrackingAction.class, create("{\"action\":\"tracking\",\"value\":[]}").getClass());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Writes the action, rewinds the parcel to the start, reads a copy through the given creator
     * and recycles the parcel.
     */
    private static <T extends Action> T roundTrip(T action, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        action.writeToParcel(parcel, 0);
        // Without rewinding, reading would start after the written data and produce an empty copy.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void actionsSurviveAParcel() throws Exception {
        LinkAction link = roundTrip((LinkAction) create("{\"action\":\"REDIRECT\",\"value\":\"http://h/v\","
                + "\"specific_url\":\"http://h/s\",\"open_landing_page\":false}"), LinkAction.CREATOR);
        assertEquals("REDIRECT", link.getType());
        // When specific_url is present, getUrl returns it instead of value, and that choice
        // survives the parcel.
        assertEquals("http://h/s", link.getUrl());
        assertEquals(false, link.isOpenLandingPage());

        TrackingAction offset = roundTrip((TrackingAction) create("{\"action\":\"TRACKING\","
                + "\"value\":[\"http://t/1\",\"http://t/2\"],\"posts\":[{\"url\":\"http://t/p\"}]}"), TrackingAction.CREATOR);
        // The value list comes back in order, and getValueString prints it as a bracketed,
        // comma-separated list.
        assertEquals("[http://t/1, http://t/2]", offset.getValueString());
        assertEquals("http://t/p", offset.getPosts().getJSONObject(0).getString("url"));

        // For a data action, value is an object whose data field is exposed through getData. The
        // posts list is kept beside it.
        DataAction data = roundTrip((DataAction) create("{\"action\":\"CUSTOM\",\"value\":{\"data\":\"d1\","
                + "\"tracking\":[\"http://t/3\"]},\"posts\":[{\"url\":\"http://t/q\"}]}"), DataAction.CREATOR);
        assertEquals("CUSTOM", data.getType());
        assertEquals("d1", data.getData());
        assertEquals("http://t/q", data.getPosts().getJSONObject(0).getString("url"));
    }
}
