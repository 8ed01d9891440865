/*
 * Indexes campaigns by placement group and picks one for a request without going to the network.
 * loadCampaigns replaces the whole index, together with the settings and cap manager that later
 * calls use. pickCampaign maps a placement key to its group through those settings and walks that
 * group's list in priority order. recordStreamEvent and removeGroup add exclusions for the
 * session, which startSession, endSession and a reload clear. Every member is synchronized on the
 * store.
 */
package com.a.d.engine;

import com.ads.delivery.AdDeliveryHelper;
import com.ads.delivery.FrequencyCapManager;
import com.ads.sdk.config.AdFilter;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSettings;
import com.ads.sdk.model.AdSlot;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The local index of the repository's campaigns by placement group, for matching a request without
 * the network. It also keeps, per session, the stream events and the blocked groups.
 */
public class CampaignStore {
    /**
     * Null until the first load; until then pickCampaign returns null and removeGroup does
     * nothing.
     */
    private AdSettings settings = null;
    private FrequencyCapManager capManager = null;
    private Map<String, List<AdSlot>> groups = new HashMap<>(); // Group key -> campaigns, highest priority first
    /**
     * Holds keys of the form tag_billingType; pickCampaign skips a campaign whose key is already
     * here.
     */
    private final Set<String> streamEvents = new HashSet<>();
    private final Set<String> blockedGroups = new HashSet<>();

    /** No member reads the session id yet. */
    public CampaignStore(String sessionId) {
    }

    /**
     * Rebuilds the index: each campaign is listed under every group in its "placements", and each
     * group's list is sorted by priority, highest first; equal priorities keep the list order.
     */
    public synchronized void loadCampaigns(List<AdSlot> campaigns, AdSettings settings,
                                           JSONObject slotConfig, FrequencyCapManager capManager) {
        // Built apart from the live index and swapped in at the end, so readers never see a
        // half-built index.
        Map<String, List<AdSlot>> index = new HashMap<>();
        for (AdSlot campaign : campaigns) {
            String[] groupKeys = campaign.getPlacements();
            // A campaign with no placements is left out of every group.
            if (groupKeys == null) {
                continue;
            }
            for (String groupKey : groupKeys) {
                List<AdSlot> list = index.get(groupKey);
                if (list == null) {
                    list = new ArrayList<>();
                    index.put(groupKey, list);
                }
                // A group key listed twice in one campaign adds that campaign twice to the group.
                list.add(campaign);
            }
        }
        for (List<AdSlot> list : index.values()) {
            Collections.sort(list, new Comparator<AdSlot>() {
                @Override
                public int compare(AdSlot a, AdSlot b) {
                    // With a priority of 3 and b priority of 7, this gives 4, so b sorts before a.
                    return b.getPriority() - a.getPriority();
                }
            });
        }
        this.settings = settings;
        this.capManager = capManager;
        this.groups = index;
        // A reload lifts the blocks, but stream events are kept until the session starts or ends.
        blockedGroups.clear();
    }

    /**
     * The highest-priority READY campaign of the placement's group that may be delivered now: valid,
     * inside its [start, end] window and its schedule, matching the tags and passing the delivery
     * rules (caps, blacklist, delivery mode, sampling). With none READY, the highest-priority one
     * that passes, in whatever status but deleted; null when there is none. A campaign of an ad type
     * already streamed to this tag in the session is passed over.
     */
    public synchronized AdSlot pickCampaign(long now, String tag, String placementKey, int style,
                                            int deliveryMode, int networkType, boolean local,
                                            AdFilter filter, AdManager.RequestType type,
                                            List<String> tagList, List<String> blacklist) {
        AdInfo adInfo = settings == null ? null : settings.findPlacement(placementKey);
        // Without settings, an unknown placement or a group with no campaigns, the result is null.
        List<AdSlot> campaigns = adInfo == null ? null : groups.get(adInfo.getGroupKey());
        if (campaigns == null) {
            return null;
        }
        AdSlot passed = null;
        for (AdSlot campaign : campaigns) {
            // Both ends of the window are inclusive: a campaign ending exactly at now still
            // passes.
            if (campaign.getStartTime() > now || campaign.getEndTime() < now) {
                continue;
            }
            // tagList is copied into a new set for every campaign, so a null tagList throws.
            if (!campaign.isValid() || campaign.getStatus() == AdSlot.AdStatus.MARK_DELETED
                    || !AdDeliveryHelper.matchesTags(campaign.getTagConfig(), new HashSet<>(tagList))
                    || AdDeliveryHelper.shouldFilter(campaign, now, 0, deliveryMode, false, blacklist, capManager, networkType)) {
                continue;
            }
            if (streamEvents.contains(tag + "_" + campaign.getBillingType())) {
                continue;
            }
            if (campaign.getStatus() == AdSlot.AdStatus.READY) {
                return campaign;
            }
            // Keeps only the first campaign that passes but is not READY; since the list is
            // sorted, it has the highest priority.
            if (passed == null) {
                passed = campaign;
            }
        }
        return passed;
    }

    /** The key is the request's tag and the campaign's ad type, "tag_CPH". */
    public synchronized void recordStreamEvent(long now, AdSlot campaign, String key) {
        // now and campaign are not read; only the key is stored.
        streamEvents.add(key);
    }

    public synchronized boolean isGroupBlocked(String groupKey) {
        // pickCampaign does not check this set.
        return blockedGroups.contains(groupKey);
    }

    /**
     * Drops the placement's group from the index and blocks it until the next load of the
     * campaigns.
     */
    public synchronized void removeGroup(String placementKey) {
        AdInfo adInfo = settings == null ? null : settings.findPlacement(placementKey);
        if (adInfo != null && adInfo.getGroupKey() != null) {
            groups.remove(adInfo.getGroupKey());
            blockedGroups.add(adInfo.getGroupKey());
        }
    }

    public synchronized void startSession() {
        // startSession and endSession clear the same two sets.
        streamEvents.clear();
        blockedGroups.clear();
    }

    public synchronized void endSession() {
        streamEvents.clear();
        blockedGroups.clear();
    }
}
