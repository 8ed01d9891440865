/*
 * Checks that EventDispatcher hands a Bundle only to listeners whose getEventTypes includes the
 * type stored in the bundle. The check also requires that registering the same listener twice
 * still leads to a single delivery.
 */
package com.a.d.engine;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {
    /**
     * Listener that declares a single event type and keeps every bundle it receives, so the test
     * can check both which bundles arrived and how many.
     */
    private static class Recorder implements EventDispatcher.EventListener {
        final EventDispatcher.EventType type;
        final List<Bundle> events = new ArrayList<Bundle>();

        Recorder(EventDispatcher.EventType type) {
            this.type = type;
        }

        @Override
        public void onEvent(Bundle event) {
            events.add(event);
        }

        @Override
        public List<EventDispatcher.EventType> getEventTypes() {
            return Collections.singletonList(type);
        }
    }

    @Test
    public void deliversABundleOnlyToListenersOfItsType() {
        EventDispatcher dispatcher = new EventDispatcher();
        Recorder adEvents = new Recorder(EventDispatcher.EventType.AD_EVENT);
        Recorder sessions = new Recorder(EventDispatcher.EventType.SESSION_START);
        dispatcher.addListener(adEvents);
        // Registered twice on purpose. The later assertion expects exactly one copy of the event,
        // so a duplicate registration must not double the delivery.
        dispatcher.addListener(adEvents);
        dispatcher.addListener(sessions);

        Bundle event = new Bundle();
        // The event type travels as the enum's ordinal under the key "type". The dispatcher reads
        // this value to choose the listeners.
        event.putInt("type", EventDispatcher.EventType.AD_EVENT.ordinal());
        dispatcher.dispatchEvent(event);

        // Comparing with a one-element list checks that this same bundle arrived, and arrived
        // exactly once.
        assertEquals(Collections.singletonList(event), adEvents.events);
        assertEquals(0, sessions.events.size());
    }
}
