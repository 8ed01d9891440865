/*
 * Tracks how often each label has been shown within one or more sliding windows and persists those
 * counters through CapStorage. The manager is itself a map: each label maps a window size to a
 * CapState holding the window start, impression count and cap. load fills the map from storage,
 * and recordImpression increments every window of each shown label and saves the results.
 * replaceState swaps in a new set of windows while keeping existing counters. isLabelCapped
 * reports whether any window of a label has reached its cap.
 */
package com.ads.delivery;

import com.ads.macros.store.CapStorage;
import com.ads.sdk.model.ImpressionRecord;
import com.ads.util.AdLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FrequencyCapManager extends HashMap<String, Map<Integer, FrequencyCapManager.CapState>> {

    private CapStorage storage;

    public FrequencyCapManager(CapStorage storage) {
        this.storage = storage;
    }

    /**
     * Merges into any maps already present; a stored config with the same label and window
     * replaces that window's state.
     */
    public void load() {
        this.storage.setLoadTime(System.currentTimeMillis());

        List<CapStorage.CapConfig> configs = this.storage.getCapConfigs();
        for (CapStorage.CapConfig config : configs) {
            Map<Integer, CapState> caps = this.containsKey(config.label) ? this.get(config.label) : new HashMap<Integer, CapState>();
            CapState state = new CapState(config.label, config.slidingWindow, config.cap);
            state.setImpressions(config.impressions);
            state.setWindowStart(config.windowStart);
            caps.put(config.slidingWindow, state);
            this.put(config.label, caps);

            AdLogger.debug("FreqState label name[%s], sliding window[%s], Freq cap[%s]",
                    new Object[]{config.label, config.slidingWindow, config.cap});

        }
    }

    /**
     * Labels with no caps are skipped. For each window whose start lies more than windowMillis
     * from now, in either direction, the count is reset to 0 starting at now before incrementing.
     * For example, a labelled 3600 s window (3,600,000 ms) started at 0 resets at now = 4,000,000,
     * and its count becomes 1.
     */
    public void recordImpression(int adId, Set<String> labels, long now) {
        for (String label : labels) {
            Map<Integer, CapState> caps = this.get(label);
            if (caps != null) {
                List<ImpressionRecord> records = new ArrayList<>();
                Iterator capIterator = caps.values().iterator();

                while (capIterator.hasNext()) {
                    CapState cap = (CapState) capIterator.next();
                    long lastStart = cap.getWindowStart();
                    long swMs = cap.getWindowMillis();
                    // A window of 0 never resets, so its count keeps growing.
                    if (swMs != 0 && Math.abs(now - lastStart) > swMs) {
                        cap.setImpressions(0);
                        cap.setWindowStart(now);
                    }

                    int imp = cap.incrementImpressions();
                    records.add(new ImpressionRecord(adId, cap.getSlidingWindow(), cap.getWindowStart(), imp, cap.getCap()));
                }

                this.storage.saveImpressions(label, records);
            }
        }
    }

    /**
     * New windows that already exist for the label inherit their start time and impression count,
     * so changing a cap does not clear progress. Every new window is saved, windows not in the new
     * set are removed from storage, and then the label's map is replaced.
     */
    public void replaceState(String label, Map<Integer, CapState> states) {
        Map<Integer, CapState> currentStates = this.get(label);

        Iterator keyIterator = states.keySet().iterator();

        while (keyIterator.hasNext()) {
            Integer sw = (Integer) keyIterator.next();
            CapState state = states.get(sw);
            if (currentStates != null && currentStates.containsKey(Integer.valueOf(state.getSlidingWindow()))) {
                state.setWindowStart(currentStates.get(state.getSlidingWindow()).getWindowStart());
                state.setImpressions(currentStates.get(state.getSlidingWindow()).getImpressions());
            }

            this.storage.saveCapState(label, sw.intValue(), state.getWindowStart(), state.getImpressions(), state.getCap());
        }

        if (currentStates != null) {
            keyIterator = currentStates.keySet().iterator();

            while (keyIterator.hasNext()) {
                Integer sw = (Integer) keyIterator.next();
                if (!states.containsKey(sw)) {
                    this.storage.removeCapState(label, sw.intValue());
                }
            }
        }

        this.put(label, states);
    }

    /**
     * A label with no caps is never capped; otherwise one capped window is enough.
     */
    public boolean isLabelCapped(String label, long now) {
        Map<Integer, CapState> caps = this.get(label);
        if (caps != null) {
            Iterator entryIterator = caps.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Entry<Integer, CapState> pair = (Entry) entryIterator.next();
                CapState cap = pair.getValue();
                if (cap.isCapped(now)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Lists every CapState of every label, one per line, without grouping by label.
        StringBuilder sb = new StringBuilder();
        sb.append("CapManager [\r\n");
        Iterator labelIterator = this.values().iterator();

        while (labelIterator.hasNext()) {
            Map<Integer, CapState> caps = (Map) labelIterator.next();
            Iterator capIterator = caps.values().iterator();

            while (capIterator.hasNext()) {
                CapState cap = (CapState) capIterator.next();
                sb.append("\t").append(cap).append(",\r\n");
            }
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * One sliding window for one label: how many impressions were counted since windowStart and
     * the cap on that count.
     */
    public static class CapState {
        private int slidingWindow = 0;
        private int cap = 0;
        private int impressions = 0;
        private long windowStart = 0L;
        private long windowMillis = 0L;
        private String label = "";

        public CapState(int slidingWindow, int cap) {
            this("", slidingWindow, cap);
        }

        public CapState(String label, int slidingWindow, int cap) {
            this.label = label;
            this.slidingWindow = slidingWindow;
            this.cap = cap;
            // Unlabelled windows are given in hours, labelled ones in seconds
            if (this.label.isEmpty()) {
                this.windowMillis = (long) slidingWindow * 60L * 60L * 1000L;
            } else {
                this.windowMillis = (long) slidingWindow * 1000L;
            }

        }

        public int getSlidingWindow() {
            return this.slidingWindow;
        }

        public void setImpressions(int impressions) {
            this.impressions = impressions;
        }

        public void setWindowStart(long windowStart) {
            this.windowStart = windowStart;
        }

        public int getCap() {
            return this.cap;
        }

        /**
         * Capped only while still inside the window and at or over the cap. Once the window has
         * passed it reports uncapped even before recordImpression resets it. A window of 0 is
         * never capped.
         */
        public boolean isCapped(long now) {
            long diff = Math.abs(now - this.windowStart);
            return diff < this.windowMillis && this.impressions >= this.cap;
        }

        /**
         * Pre-increment, so the returned value is the new count.
         */
        public int incrementImpressions() {
            return ++this.impressions;
        }

        public int getImpressions() {
            return this.impressions;
        }

        public long getWindowStart() {
            return this.windowStart;
        }

        public long getWindowMillis() {
            return this.windowMillis;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{ ");
            sb.append("LB[").append(this.label).append("]");
            sb.append("SW[").append(this.slidingWindow).append("]");
            sb.append("SWMS[").append(this.windowMillis).append("]");
            sb.append("CAP[").append(this.cap).append("]");
            sb.append("FV[").append(this.windowStart).append("]");
            sb.append("IMP[").append(this.impressions).append("] }");
            return sb.toString();
        }
    }
}
