/*
 * Routes Bundle events to registered listeners by event type. Each listener's type list is read
 * once, when it is added, and stored as a set of enum ordinals. dispatchEvent reads the int under
 * "type" and calls onEvent on every listener whose set holds it. Anything a listener throws is
 * swallowed, so one failing listener does not stop the rest.
 */
package com.a.d.engine;

import android.os.Bundle;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {

	public static enum EventType {
		UNKNOWN,
		
		SDK_INIT,
		SDK_FINI,
		
		SESSION_START,
		SESSION_END,
		
		DATA_SERVING_CFG_CHANGED,
		DATA_PROPERTY_CHANGED,
		DATA_PH_CFG_CHANGED,
		DATA_ADLIST_CHANGED,
		DATA_ASSET_READY,
		DATA_GEO_CHANGED,
		
		SDK_NON_READY_STATUS,
		
		TASK_BACKGROUND_FETCH,
		TASK_ADPREVIEW,
		TASK_DOWNLOAD_PREVIEW_OK,
		TASK_SNAPSHOT,
		
		BLOCK_AD,
		ACTIVE_PLACEMENT,
		
		DOWNLOAD_STRATEGY_CHANGED,
		
		AD_EVENT,
		AD_REQUEST,
		FLYING_AD_REQUEST,
		AD_REMOVE,
		VIDEO_VIEW,

		NETWORK_CHANGED,
		EVENT_TRACKING,
		AUDIENCE_TARGETING_UPDATE,
		LIMIT_AD_TRACKING_CHANGED,
		AD_VIEW_ATTACHED_TO_WINDOW_STATE,
		PRELOAD_PROCESS,
		SDK_SHUT_DOWN,
		SDK_ERROR,
		CONFIG_UPDATE_FINISH,
		SDK_DOWNLOAD_TRAFFIC,
		ACTIVITY_RESUME,
		ACTIVITY_PAUSE,
		
		AD_MODE_CHANGED,
		FORCE_UPDATE_ALLOWED_IMPRESSION,

	}
	
	public static interface EventListener {
		public void onEvent(Bundle event);
		public List<EventDispatcher.EventType> getEventTypes();
	}
	
	class ListenerEntry{
		public EventListener listener;
		public SparseBooleanArray subscribedTypes;
		
		public ListenerEntry(EventListener listener) {
			this.listener = listener;
			subscribedTypes = new SparseBooleanArray();
			
			List<EventType> types = listener.getEventTypes();
			if (types != null) {
				for (EventType type:types) {
					// Keyed by ordinal, so senders must put EventType.ordinal() under "type", and
					// reordering the enum changes these keys.
					subscribedTypes.put(type.ordinal(), true);
				}
			}
		}
	}
	
	private List<ListenerEntry> listeners = null;
	
	public EventDispatcher() {
		listeners = new ArrayList<ListenerEntry>();
	}

	public void dispatchEvent(Bundle event) {
		try {
			if (event == null) {
				return;
			}
			
			// A bundle without a "type" entry yields 0, the ordinal of UNKNOWN.
			int eventType = event.getInt("type");
			for (ListenerEntry listenerEntry:listeners) {
				if (listenerEntry.subscribedTypes.get(eventType) &&
						listenerEntry.listener != null) {
					try {
						listenerEntry.listener.onEvent(event);
					} catch (Exception e) {
					} catch (Error err) {
					}
				}
			}
		} catch (Exception e) {
		}
    }
	
	public void addListener(EventListener listener) {
		try {
			if (listener == null) {
				return;
			}
			
			for (ListenerEntry listenerEntry : listeners) {
				// Duplicates are found by identity, so the same listener object is registered only
				// once, and its types are not read again.
				if (listenerEntry.listener == listener) {
					return;
				}
			}
			
			listeners.add(new ListenerEntry(listener));
		} catch (Exception e) {
		}
	}
}
