/*
 * Keeps the ad slot list, per-campaign status records, unit configurations and per-unit daily
 * request counters in memory, and persists them through CapStorage and the DataCache. Loading runs
 * on a background HandlerThread, so start() must run before post, postDelayed or cancel, because
 * start() creates the handler. loadAds and refreshAds choose between a full load from the database
 * and stored ad source (loadCampaigns) and a lighter rebuild or refresh of provider sessions, and
 * report completion once through a ReadyCallback. Provider sessions feed onNetworkEvent, which
 * dispatches on a "type" string to update the ad list, units, server time offset, pending profile
 * callbacks and statistics. Bus events track visible campaigns, trigger session-end cleanup of
 * expired campaigns and cached files, and stop event handling after shutdown.
 */
package com.ads.macros;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.SparseArray;

import com.ads.sdk.config.AppConfig;
import com.torrobex.sdk.AdListener;
import com.a.d.engine.EventDispatcher;
import com.a.d.engine.SdkCore;
import com.ads.sdk.config.AdConfig;
import com.ads.sdk.config.DataCache;
import com.ad.stream.mediation.config.AdProvider;
import com.ad.stream.mediation.config.AdSourceConfig;
import com.ads.sdk.report.EventLogger;
import com.ads.sdk.report.ReportBuilder;
import com.ads.sdk.report.ReportField;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdList;
import com.ads.sdk.model.AdSettings;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.asset.Asset;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ads.sdk.model.asset.VideoAsset;
import com.ad.stream.model.format.AdFormat;
import com.a.d.p.c.layouts.AdPlayerFactory;
import com.ads.delivery.AdDeliveryHelper;
import com.ads.delivery.FrequencyCapManager;
import com.ads.macros.store.CapStorage;
import com.ads.macros.store.PreferenceDb;
import com.ads.util.AdLogger;
import com.ad.stream.util.ErrorReporter;
import com.ads.util.FileStorage;
import com.ads.util.ListUtils;
import com.ads.util.ScreenUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdRepository implements EventDispatcher.EventListener {

  /**
   * Provider sessions keyed by provider id. The constructor does not set this; loadCampaigns and
   * reloadAds assign a freshly built array.
   */
  public SparseArray<ProviderSession> providers;

  /**
   * Parsed ad source, set by updateAdSource or read lazily from the ".ad_source" cache entry when
   * a load finds it null.
   */
  public AdSourceConfig adSource;
  /**
   * Chooses the path taken by loadAds and refreshAds: false leads to the full loadCampaigns.
   * initCampaigns and loadCampaigns set it to true.
   */
  public boolean adListLoaded;

  /**
   * True while the loadCampaigns task is running; its finally block resets it.
   */
  public boolean loading;

  /**
   * Current slots. The update paths build a new list and swap the reference through
   * notifyAdListChanged under the object lock.
   */
  public List<AdSlot> adList;

  public SdkCore sdk;
  public AdListener listener;

  /**
   * Unit configurations for all providers; updateUnits builds a replacement list and swaps it in
   * under the object lock.
   */
  public List<UnitConfig> unitConfigs;

  /**
   * Profile callbacks keyed by unit id, so a unit holds one at a time. Each handler removes the
   * callback before calling it.
   */
  public SparseArray<ProfileCallback> pendingProfiles;

  /**
   * Status records keyed by campaign key, mirroring the rows CapStorage stores. It is created by
   * initCampaigns or rebuilt by loadCampaigns, so it is null until one of those runs.
   */
  public Map<String, CapStorage.CampaignStatus> campaignStatuses;

  public CapStorage database;

  public PreferenceDb cacheDatabase;

  /**
   * Per-unit, per-day counters: count grows by one for each ADREQ event and success for each one
   * whose result is 1.
   */
  public List<CapStorage.DailyStat> impressionStats;

  /**
   * Keys of campaigns whose views last reported being attached to a window; session-end cleanup
   * keeps these even if they are deleted or ended.
   */
  public Set<String> visibleCampaigns;

  public AdConfig sdkConfig;

  public EventDispatcher eventBus;

  private HandlerThread handlerThread = null;

  private Handler handler = null;

  public EventLogger logger;

  /**
   * Set by SDK_SHUT_DOWN; from then on onEvent ignores every event. Nothing in this class resets
   * it.
   */
  private boolean shutDown;

  /**
   * True when updateAdSource stored a source whose updatedTime differs from the previous one;
   * finishCallback clears it.
   */
  private boolean adSourceChanged;

  /**
   * One-shot completion callback; finishCallback calls it and then clears it, so later completions
   * reach nobody until loadAds or refreshAds sets a new one.
   */
  private ReadyCallback readyCallback = null;

  /**
   * Default 600,000 ms (10 minutes). It is the age after which isAdListStale counts a cached
   * ADLIST list as stale; the constructor and updateSettings overwrite it.
   */
  private long refreshInterval = 60 * 10 * 1000;

  /**
   * Default 60,000 ms. It is the age of the stored ad source after which shouldRefresh asks for a
   * refresh.
   */
  private long updateInterval = 1000 * 60;

  /**
   * Settings key; shouldRefresh returns false while it is null, and updateSettings flags a pending
   * refresh when it changes.
   */
  private String settingsKey = null;

  private DataCache storage;

  /**
   * Frequency cap state, built on the same CapStorage instance; impressions and tag caps from ad
   * lists and profiles feed it, and canShow reads it.
   */
  private FrequencyCapManager capManager = null;

  /**
   * The bus event types onEvent handles, returned by getEventTypes.
   */
  private final EventDispatcher.EventType[] listenedTypes = new EventDispatcher.EventType[]{
      EventDispatcher.EventType.SESSION_END,
      EventDispatcher.EventType.AD_VIEW_ATTACHED_TO_WINDOW_STATE,
      EventDispatcher.EventType.SDK_SHUT_DOWN
  };

  /**
   * Instantiates a new ad loader.
   *
   * @param config   the configuration
   * @param eventBus the event bus
   * @param storage  the temporary storage
   */
  public AdRepository(AdConfig config, EventDispatcher eventBus, DataCache storage) {
    // The handler thread is only created here; start() starts it and builds the handler, so
    // posting work before start() has no handler to use.
    sdkConfig = config;
    this.eventBus = eventBus;
    this.storage = storage;
    database = new CapStorage(sdkConfig.getContext());
    cacheDatabase = new PreferenceDb(sdkConfig.getContext());
    handlerThread = new HandlerThread("RepositoryThread", Process.THREAD_PRIORITY_BACKGROUND);
    adList = new LinkedList<>();
    unitConfigs = new LinkedList<>();
    pendingProfiles = new SparseArray<>();
    impressionStats = new LinkedList<>();
    visibleCampaigns = new HashSet<>();
    // Without an app config these fall back to the field defaults: 10*60*1000 = 600,000 ms for
    // refresh and 1000*60 = 60,000 ms for updates.
    refreshInterval = sdkConfig.getAppConfig() != null ? sdkConfig.getAppConfig().getRefreshInterval() : 10 * 60 * 1000;
    updateInterval = sdkConfig.getAppConfig() != null ? sdkConfig.getAppConfig().getUpdateInterval() : 1000 * 60;
    settingsKey = sdkConfig.getAppConfig() != null ? sdkConfig.getAppConfig().getSettingsKey() : null;
    capManager = new FrequencyCapManager(database);
    // Registration comes last, after every field onEvent reads has been initialised.
    this.eventBus.addListener(this);
  }

  /**
   * On the first call while the SDK config reports running, seeds adList with the config's current
   * slot and a NEED_CREATIVE status record, then marks the list loaded. After that, loadAds takes
   * the reloadAds path instead of loadCampaigns. It returns false only when the config is missing
   * or not running. The status map is replaced with one holding just this slot, and the record is
   * not written to the database here.
   */
  private boolean initCampaigns() {
    boolean success = true;
    if (sdkConfig == null || !sdkConfig.isRunning()) {
      return false;
    }
    if (!adListLoaded) {
      AdSlot campaign = sdkConfig.getCurrentSlot();
      adList.add(campaign);

      // Prepare capturing campaign status
      CapStorage.CampaignStatus campaignStatus = new CapStorage.CampaignStatus();
      campaignStatus.campaignId = campaign.getKey();
      campaignStatus.status = AdSlot.AdStatus.NEED_CREATIVE.ordinal();
      campaignStatus.remaining = campaign.getRemainingCount();
      campaignStatuses = new HashMap<>();
      campaignStatuses.put(campaign.getKey(), campaignStatus);
      adListLoaded = true;
    }
    return success;
  }

  /**
   * Completes a pending profile request that yielded no profile. Removing the callback before
   * calling it lets onLoadFinished register a new request for the same unit.
   */
  private void handleNoProfile(int providerId, int unitId) {
    AdLogger.warn("onNoAdProfile for provider (%d) : \n%d", providerId, unitId);
    try {
      ProfileCallback cb = pendingProfiles.get(unitId);
      if (cb != null) {
        pendingProfiles.remove(unitId);
        cb.onLoadFinished();
      }
    } catch (Throwable e) {
      ErrorReporter.report(eventBus, e);
    }
  }

  /**
   * Stores the wake-up time on the first unit matching both the provider id and the unit id; if no
   * unit matches, the call changes nothing.
   */
  private void updateWakeTime(int providerId, int unitId, long wakeTime) {
    for (UnitConfig unit : unitConfigs) {
      if (unit.providerId == providerId && unit.unitId == unitId) {
        unit.wakeUpTime = wakeTime;
        break;
      }
    }
  }

  /**
   * Parses the profile and drops it if its placement key is already known (hasKey) or it fails
   * isDeliverable. An accepted profile gets a status record and tag cap state, and is appended to
   * a copy of adList that is then swapped in, before its callback gets onProfileUpdated. On every
   * other path, including an exception, a callback still pending gets onLoadFinished instead. So a
   * pending callback receives at most one of the two calls.
   */
  private void handleNewProfile(int providerId, int unitId, JSONObject info) {
    boolean result = false;

    try {
      AdSlot campaign = AdSlot.parse(info);

      if (campaign != null && !hasKey(campaign.getPlacementKey())) {
        // The last shown time is looked up with the profile's whole JSON text as the key.
        campaign.setLastShown(database.getLastShownTime(info.toString()));
        if (isDeliverable(campaign)) {
          // Copying rather than appending in place leaves any list already handed out by
          // getCurrentAdList unchanged.
          List<AdSlot> newList = new LinkedList<>();
          for (AdSlot old : adList) {
            newList.add(old);
          }
          newList.add(campaign);

          // Create campaign status record soon as new profile is found
          createCampaignStatus(campaign.getKey(), campaign.getStatus().ordinal(),
              campaign.getRemainingCount());

          // Update tag state
          Set<String> customTags = campaign.getTagConfig().getCapKeys();
          for (String customTag : customTags) {
            capManager.replaceState(customTag, campaign.getTagConfig().getCaps(customTag));
          }

          notifyAdListChanged(newList);

          if (pendingProfiles.get(unitId) != null) {
            ProfileCallback cb = pendingProfiles.get(unitId);
            pendingProfiles.remove(unitId);
            cb.onProfileUpdated(campaign);
          }

          result = true;
        }
      }

    } catch (Throwable e) {
      ErrorReporter.report(eventBus, e);
    }

    if (!result && pendingProfiles.get(unitId) != null) {
      ProfileCallback cb = pendingProfiles.get(unitId);
      pendingProfiles.remove(unitId);
      cb.onLoadFinished();
    }
  }

  /**
   * Stores the server clock minus the device clock. For example, a server time of 1,000,500 with a
   * device time of 1,000,000 gives an offset of +500 ms.
   */
  private void updateServerTime(long serverTime) {
    AdLogger.warn("OnUpdateServerTime : %d", serverTime);
    long diff = serverTime - System.currentTimeMillis();
    sdkConfig.setServerTimeOffset(diff);
  }

  /**
   * Rebuilds the unit list for one provider. Units of other providers are copied across; this
   * provider's old units are dropped and replaced by the parsed ones that pass isUnitDeliverable.
   * Counters are then refilled from impressionStats, and the new list is swapped in. Units that
   * fail to parse are reported and skipped without affecting the others.
   */
  private void updateUnits(int provider, JSONArray info) {
    List<UnitConfig> newUnits = new LinkedList<>();
    for (UnitConfig old : unitConfigs) {
      if (old.providerId != provider) {
        UnitConfig unit = new UnitConfig();
        unit.unitId = old.unitId;
        unit.providerId = old.providerId;
        unit.placementGroups = new String[old.placementGroups.length];
        for (int i = unit.placementGroups.length - 1; i >= 0; i--) {
          unit.placementGroups[i] = old.placementGroups[i];
        }
        unit.weight = old.weight;
        unit.profileKey = old.profileKey;
        unit.type = old.type;
        unit.hasVideo = old.hasVideo;
        // Counters start at zero because the impressionStats loop below adds the stored totals
        // back.
        unit.impressionCount = 0;
        unit.clickCount = 0;
        unit.guardTime = old.guardTime;
        unit.lastRequestTime = old.lastRequestTime;
        unit.globalFillRate = old.globalFillRate;
        unit.tagConfig = old.tagConfig;
        unit.layer = old.layer;
        unit.capLabels = old.capLabels;
        unit.props = old.props;
        newUnits.add(unit);
      }
    }

    // Walks the JSON array from the end, so this provider's units are appended in reverse of the
    // server order.
    for (int i = info.length() - 1; i >= 0; i--) {
      JSONObject unitInfo = info.optJSONObject(i);
      if (unitInfo != null) {
        try {
          UnitConfig unitConfig = new UnitConfig();
          // getInt, getString, getDouble, getJSONArray and getJSONObject throw when a key is
          // missing; the catch below then skips only this unit.
          unitConfig.unitId = unitInfo.getInt("unit_id");
          unitConfig.providerId = unitInfo.getInt("provider_id");

          JSONArray groupNames = unitInfo.getJSONArray("placement_groups");
          unitConfig.placementGroups = new String[groupNames.length()];
          for (int nameIdx = groupNames.length() - 1; nameIdx >= 0; nameIdx--) {
            unitConfig.placementGroups[nameIdx] = groupNames.getString(nameIdx);
          }
          unitConfig.weight = unitInfo.getDouble("weight");
          unitConfig.type = unitInfo.getString("type");
          unitConfig.profileKey = unitInfo.getString("pkey");
          unitConfig.props = unitInfo.getJSONObject("props");
          unitConfig.wakeUpTime = unitInfo.optLong("get_up_time", 0);

          // Optional fields default to has_video true, guard_time 0, global_fill_rate 1.0 and
          // layer 2.
          unitConfig.hasVideo = unitInfo.optBoolean("has_video", true);
          unitConfig.impressionCount = 0;
          unitConfig.clickCount = 0;

          // Guard time between profile requests of the unit
          unitConfig.guardTime = unitInfo.optLong("guard_time", 0);

          unitConfig.globalFillRate = unitInfo.optDouble("global_fill_rate", 1.0);
          unitConfig.tagConfig = AdSlot.TagConfig.parse(unitInfo);
          unitConfig.layer = unitInfo.optInt("layer", 2);
          unitConfig.capLabels = AdSlot.CapLabels.parse(unitInfo);

          long lastRequestTime = 0;
          // lastRequestTime is carried over by unitId alone, so the guard time between profile
          // requests survives a unit refresh.
          for (UnitConfig unit : unitConfigs) {
            if (unit.unitId == unitConfig.unitId) {
              lastRequestTime = unit.lastRequestTime;
              break;
            }
          }

          unitConfig.lastRequestTime = lastRequestTime;

          // Units failing the device and player check are left out entirely rather than kept in a
          // disabled state.
          if (isUnitDeliverable(unitConfig)) {
            newUnits.add(unitConfig);
          }
        } catch (Throwable e) {
          ErrorReporter.report(eventBus, e);
        }
      }
    }

    // Put impression statistics
    for (CapStorage.DailyStat stat : impressionStats) {
      for (UnitConfig unit : newUnits) {
        if (unit.unitId == stat.unitId) {
          unit.impressionCount += stat.count;
          unit.clickCount += stat.success;
          break;
        }
      }
    }

    synchronized (this) {
      unitConfigs = newUnits;
    }
  }

  /**
   * Handles only ADLIST providers. It reads the cached list for the provider and appends every
   * parsed slot to the given list. For a slot whose assets are all on disk, it also generates the
   * video cover and records READY, or NEED_CREATIVE if that step fails. setCampaignStatus leaves
   * slots without a status record unrecorded.
   */
  private void loadAdList(AdProvider provider, List<AdSlot> adList) {
    if (provider.type.equals("ADLIST")) {
      try {
        JSONObject adListObj = getAdList(provider.providerId);
        if (adListObj != null) {
          AdList adListParsed = AdList.parse(adListObj);
          if (adListParsed != null) {
            List<AdSlot> list = adListParsed.getSlots();
            for (AdSlot slot : list) {
              if (ListUtils.hasAllAssets(sdk.getContext(), slot.getAssets())) {
                if (AdDeliveryHelper.generateVideoCover(sdk.getContext(), slot,
                    sdkConfig.getAppConfig().getCoverSettings().getCoverTimeout())) {
                  setCampaignStatus(slot.getKey(), AdSlot.AdStatus.READY.ordinal());
                } else {
                  setCampaignStatus(slot.getKey(), AdSlot.AdStatus.NEED_CREATIVE.ordinal());
                  AdLogger.warn("Post processing error");
                }

              }
              adList.add(slot);
            }
          }
        }
      } catch (Throwable e) {
        ErrorReporter.report(eventBus, e);
      }
    }
  }

  /**
   * Changes only the status and rewrites the whole row from the in-memory record. Keys without a
   * record are ignored, so this never creates rows.
   */
  private void setCampaignStatus(String profileKey, int status) {
    CapStorage.CampaignStatus cap = campaignStatuses.get(profileKey);
    if (cap != null) {
      cap.status = status;
      database.saveStatus(profileKey, cap.status, cap.reuse, cap.fileSize,
          cap.lastShownTime, cap.impressions, cap.clicks, cap.remaining);
    }
  }

  /**
   * Creates and persists a zeroed record only for keys that have none. An existing record, with
   * its impressions, clicks and remaining count, is left as it is.
   */
  private void createCampaignStatus(String profileKey, int status, int remain) {
    CapStorage.CampaignStatus cap = campaignStatuses.get(profileKey);
    if (cap == null) {
      cap = new CapStorage.CampaignStatus();
      // Prepare capturing campaign status
      cap.campaignId = profileKey;
      cap.lastShownTime = 0;
      cap.reuse = 0;
      cap.fileSize = 0;
      cap.status = status;
      cap.impressions = 0;
      cap.clicks = 0;
      cap.remaining = remain;
      campaignStatuses.put(profileKey, cap);
      database.saveStatus(profileKey, cap.status, cap.reuse, cap.fileSize,
          cap.lastShownTime, cap.impressions, cap.clicks, cap.remaining);
    }
  }

  /**
   * Like setCampaignStatus, but also records the reuse flag as 1 or 0 and the cached file size.
   */
  private void updateCampaignStatus(String profileKey, int status, boolean reuse, long fileSize) {
    CapStorage.CampaignStatus cap = campaignStatuses.get(profileKey);
    if (cap != null) {
      cap.status = status;
      cap.reuse = reuse ? 1 : 0;
      cap.fileSize = fileSize;

      database.saveStatus(profileKey, cap.status, cap.reuse, cap.fileSize, cap.lastShownTime,
          cap.impressions, cap.clicks, cap.remaining);
    }
  }

  /**
   * Deletes files in dir whose names split on "_" into exactly two parts, that are not in
   * allowList, and whose modification time differs from now by more than expired. Other names are
   * skipped. For example, with expired at 86,400,000 ms a two-day-old file is deleted. Math.abs
   * also removes files dated in the future. The inner try keeps one failing file from stopping the
   * rest.
   */
  private void deleteExpiredFiles(String dir, Map<String, Boolean> allowList, long now, long expired) {
    try {
      File storageDir = new File(dir);
      if (storageDir.exists()) {
        File[] files = storageDir.listFiles();
        for (File f : files) {
          String fileName = f.getName();
          String[] parts = fileName.split("_");
          if (parts.length != 2) {
            continue;
          }
          try {
            if (!allowList.containsKey(fileName)) {
              if (Math.abs(now - f.lastModified()) > expired) {
                f.delete();
              }
            }
          } catch (Throwable e) {
            ErrorReporter.report(eventBus, e);
          }
        }
      }
    } catch (Throwable e) {
      ErrorReporter.report(eventBus, e);
    }
  }

  /**
   * Swaps the list under the object lock, then broadcasts DATA_ADLIST_CHANGED so listeners re-read
   * it through getCurrentAdList.
   */
  private void notifyAdListChanged(List<AdSlot> newList) {
    synchronized (this) {
      adList = newList;
    }

    if (eventBus != null) {
      Bundle data = new Bundle();
      data.putInt("type", EventDispatcher.EventType.DATA_ADLIST_CHANGED.ordinal());
      eventBus.dispatchEvent(data);
    }
  }

  /**
   * adSourceChanged is cleared even when there is no callback left to call.
   */
  private void finishCallback(boolean success) {
    if (readyCallback != null) {
      readyCallback.onFinished(success);
      readyCallback = null;
    }
    adSourceChanged = false;
  }

  /**
   * Checks whether the campaign format can be delivered on this device.
   * Video formats are only delivered on high-end devices.
   */
  private boolean isDeliverable(AdSlot campaign) {
    boolean enable = true;

    // Check device capability
    if (!ScreenUtil.isHighEndDevice() && AdFormat.isVideo(campaign.getFormat())) {
      enable = false;
    }

    // Check app config
    if (sdkConfig.getAppConfig() != null &&
        sdkConfig.getAppConfig().isFormatBlocked(campaign.getFormat())) {
      enable = false;
    }

    // Check player support of the format
    int formatInt = campaign.getFormat().ordinal();

    // The player's format support is indexed by the format's ordinal.
    return enable && AdPlayerFactory.getFormatSupport().get(formatInt);
  }

  /**
   * Checks whether the scheduled setting is allowed.
   *
   * @param adConfig The ad config
   * @return result string, "Y" or "N"
   */
  private String checkDeliverySetting(JSONObject adConfig) {
    // Returns "N" only when a delivery_setting block exists and the current clock time falls
    // outside its schedule or the current delivery mode is not allowed by it. A missing block or a
    // parse error gives "Y".
    try {
      if (adConfig != null && adConfig.has("delivery_setting")) {
        JSONObject info = adConfig.getJSONObject("delivery_setting");
        AdSlot.Schedule schedule = AdSlot.Schedule.parse(info);

        long currentTime = sdkConfig.getClock().now();
        if (!AdDeliveryHelper.isInSchedule(schedule, currentTime)) {
          return "N";
        }

        int curMode = sdkConfig.getDeliveryMode();
        if (!AdDeliveryHelper.isValueInSchedule(schedule, curMode)) {
          return "N";
        }
      }
    } catch (Exception e) {
      AdLogger.error(e);
    }

    // Default return
    return "Y";
  }

  /**
   * Merges a server ad list for one provider into a copy of adList. Slots that pass isDeliverable
   * replace their earlier versions with the same key and provider, or are added as NEED_CREATIVE.
   * Slots of this provider that have no stored profile row and are gone from the new list are
   * marked MARK_DELETED. The raw JSON is then cached and the copy is swapped in.
   */
  private void updateAdList(int providerId, JSONObject adListData) {
    try {
      AdList adListParsed = AdList.parse(adListData);
      // Works on a copy that is swapped in at the end, as handleNewProfile does, so a list already
      // returned by getCurrentAdList does not change under its reader.
      List<AdSlot> adList = new LinkedList<>(this.adList);

      // Slots failing isDeliverable are neither added nor counted as present in the mirroring pass
      // below, so an earlier copy of such a slot gets marked deleted.
      List<AdSlot> verifiedList = new LinkedList<>();
      List<AdSlot> campaigns = adListParsed.getSlots();
      for (AdSlot slot : campaigns) {
        // Validate ad list
        if (isDeliverable(slot)) {
          verifiedList.add(slot);
        }
      }

      // A slot counts as existing only when both the provider id and the key match.
      for (AdSlot slot : verifiedList) {
        AdSlot old = null;
        for (AdSlot slot1 : adList) {
          if (slot1.getProviderId() == providerId &&
              slot.getKey().equals(slot1.getKey())) {
            old = slot1;
            break;
          }
        }

        if (old == null) {
          // New ad slot on server
          createCampaignStatus(slot.getKey(), AdSlot.AdStatus.NEED_CREATIVE.ordinal(),
              slot.getRemainingCount());
          slot.setStatus(AdSlot.AdStatus.NEED_CREATIVE);
          adList.add(slot);
          // A slot new to this list has any ready profile for it removed from the SDK.
          sdk.removeReadyProfile(slot);
        } else {
          // Check whether we have all assets
          if (ListUtils.hasAllAssets(sdk.getContext(), slot.getAssets())) {
            if (AdDeliveryHelper.generateVideoCover(sdk.getContext(), slot,
                sdkConfig.getAppConfig().getCoverSettings().getCoverTimeout())) {
              setCampaignStatus(slot.getKey(), AdSlot.AdStatus.READY.ordinal());
            } else {
              // Remove already cached ads
              sdk.removeReadyProfile(old);
              setCampaignStatus(slot.getKey(), AdSlot.AdStatus.NEED_CREATIVE.ordinal());
              AdLogger.warn("Post processing error");
            }
          } else if (old.getStatus() != AdSlot.AdStatus.NEED_CREATIVE) {
            // Remove already cached ads
            sdk.removeReadyProfile(old);
            setCampaignStatus(slot.getKey(), AdSlot.AdStatus.NEED_CREATIVE.ordinal());
          }

          // Update schedule
          slot.setSchedule(old.getSchedule());

          // Update non-persistent field
          CapStorage.CampaignStatus cap = campaignStatuses.get(slot.getKey());
          if (cap != null) {
            slot.setStatus(AdSlot.AdStatus.values()[cap.status]);
            slot.setLastShown(cap.lastShownTime);
            slot.setImpressionCount(cap.impressions);
            slot.setTotalImpressions(cap.impressions);
            slot.setClickCount(cap.clicks);

            int oldRemain = cap.remaining;
            int newRemain = slot.getRemainingCount();
            // Persist the new remaining count
            if (newRemain != -1 && newRemain != oldRemain) {
              cap.remaining = newRemain;
              setCampaignStatus(slot.getKey(), slot.getStatus().ordinal());
            }
          }

          // The new parse replaces the old object, and moves to the end of the list.
          adList.remove(old);
          adList.add(slot);
        }

        // Update tag state
        Set<String> customTags = slot.getTagConfig().getCapKeys();
        for (String customTag : customTags) {
          capManager.replaceState(customTag, slot.getTagConfig().getCaps(customTag));
        }
      }

      // Mirror campaigns with saved ones
      for (AdSlot slot : adList) {
        if (slot.getProviderId() == providerId && slot.getProfileId() <= -1) {
          boolean found = false;
          for (AdSlot slot1 : verifiedList) {
            if (slot.getProviderId() == providerId &&
                slot.getKey().equals(slot1.getKey())) {
              found = true;
              break;
            }
          }

          if (!found && slot.getStatus() != AdSlot.AdStatus.MARK_DELETED) {
            setCampaignStatus(slot.getKey(), AdSlot.AdStatus.MARK_DELETED.ordinal());
            slot.setStatus(AdSlot.AdStatus.MARK_DELETED);
            sdk.removeReadyProfile(slot);
          }
        }
      }

      // The raw list is cached under the provider's key, where getAdList and isAdListStale read it
      // back.
      String cacheKey = storage.keyOf(providerId, ".ad_list");
      // Store raw JSON data
      storage.saveJson(cacheKey, adListData.toString());

      // Inform listener ad changes
      notifyAdListChanged(adList);
    } catch (Throwable e) {
      ErrorReporter.report(eventBus, e);
    }
  }

  /**
   * Logs the request result, then counts it into today's stats row for the unit, persists the row,
   * and bumps the unit's in-memory counters. A missing unit_id or result is reported after the log
   * call and nothing is counted.
   */
  private void handleAdRequest(int providerId, JSONObject props) {
    try {
      // Log the ad request result
      ReportBuilder.put(props, ReportField.PROVIDER_ID, providerId);
      logger.log(props);

      long now = System.currentTimeMillis();
      // Truncates to a multiple of 86,400,000 ms, i.e. midnight UTC. For example, now = 90,000,000
      // gives a dayTime of 86,400,000.
      long dayTime = now - (now % (3600 * 24 * 1000));

      int unitId = props.getInt("unit_id");
      int result = props.getInt("result");

      CapStorage.DailyStat stats = null;
      for (CapStorage.DailyStat stat : impressionStats) {
        if (stat.unitId == unitId && stat.day == dayTime) {
          stats = stat;
          break;
        }
      }

      if (stats == null) {
        stats = new CapStorage.DailyStat();
        stats.unitId = unitId;
        stats.day = dayTime;
        stats.count = 0;
        stats.success = 0;
        impressionStats.add(stats);
      }

      // Update statistics
      stats.count = stats.count + 1;
      if (result == 1) {
        stats.success = stats.success + 1;
      }

      // Save statistics and apply memory cache
      database.saveDaily(stats.unitId, stats.day, stats.count, stats.success);

      // Keeps the unit's counters in step with the stats row so they need no recount from
      // impressionStats.
      for (UnitConfig unit : unitConfigs) {
        if (unit.unitId == stats.unitId) {
          unit.impressionCount++;
          if (result == 1) {
            unit.clickCount++;
          }
          break;
        }
      }
    } catch (Throwable e) {
      ErrorReporter.report(eventBus, e);
    }
  }

  /**
   * Checks whether the unit is deliverable.
   *
   * @param unit the unit
   * @return true, if is deliverable
   */
  private boolean isUnitDeliverable(UnitConfig unit) {
    // Requires player support for at least one of the two video formats, even for units with
    // hasVideo false.
    boolean checkLayout = AdPlayerFactory.getFormatSupport().get(AdFormat.CARD_VIDEO_VAST.ordinal()) ||
        AdPlayerFactory.getFormatSupport().get(AdFormat.NATIVE_VIDEO.ordinal());

    boolean enable = true;
    // Video units are kept only on high-end devices.
    if (!ScreenUtil.isHighEndDevice() && unit.hasVideo) {
      enable = false;
    }

    return enable && checkLayout;
  }

  /**
   * Rebuilds the provider sessions from the stored ad source.
   */
  private void reloadAds() {
    post(new Runnable() {
      @Override
      public void run() {
        try {
          if (adSource == null) {
            // The stored source is read only when none is already held, so a source set by
            // updateAdSource takes precedence.
            JSONObject adSourceObj = storage.readJson(".ad_source");
            if (adSourceObj != null) {
              adSource = AdSourceConfig.parse(adSourceObj);
            }
          }

          // New sessions are built and initialised before the swap, so providers never refers to a
          // half-built set.
          SparseArray<ProviderSession> newSessions = new SparseArray<>();
          if (adSource != null) {
            sdk.getConfig().setAppConfig(adSource.appConfig);
            for (int i = 0; i < adSource.providers.size(); i++) {
              AdProvider provider = adSource.providers.valueAt(i);
              ProviderSession session = new ProviderSession(AdRepository.this, adSource.appConfig, adSource.inventories, provider,
                  adSource.units.get(provider.providerId));
              newSessions.put(provider.providerId, session);
            }
          }

          for (int i = 0; i < newSessions.size(); i++) {
            newSessions.valueAt(i).init();
          }

          // Finish pending loadings
          for (int i = 0; i < pendingProfiles.size(); i++) {
            ProfileCallback cb = pendingProfiles.valueAt(i);
            cb.onLoadFinished();
          }
          pendingProfiles.clear();

          // Old sessions are disposed only after the new ones are in place.
          SparseArray<ProviderSession> oldSessions = providers;
          providers = newSessions;

          // Dispose the old sessions
          for (int i = 0; i < oldSessions.size(); i++) {
            oldSessions.valueAt(i).dispose();
          }
        } catch (Throwable e) {
          ErrorReporter.report(eventBus, e);
          finishCallback(false);
        } finally {
          // With no sessions there is no READY event to wait for, so completion is reported as
          // success here.
          if (providers.size() == 0) {
            finishCallback(true);
          }
        }
      }
    });
  }

  /**
   * Loads campaigns from the database and the stored ad source.
   */
  private void loadCampaigns() {
    // If any required config piece is missing, the screen width is unknown, or no ad source is
    // stored, the load fails at once without posting any work.
    if (sdkConfig == null || sdkConfig.getAppConfig() == null || sdkConfig.getServerUrls() == null
        || sdkConfig.getDeliveryMode() == -1 || sdkConfig.getSettings() == null ||
        ScreenUtil.getScreenWidth() == -1 || !storage.hasKey(".ad_source")) {

      finishCallback(false);
      return;
    }

    post(new Runnable() {
      @Override
      public void run() {
        loading = true;
        try {
          // The status map is rebuilt from the database, and purgeDeleted runs after it is read.
          campaignStatuses = new HashMap<>();
          List<CapStorage.CampaignStatus> campaigns = database.getCampaignStatuses();
          for (CapStorage.CampaignStatus campaign : campaigns) {
            campaignStatuses.put(campaign.campaignId, campaign);
          }
          database.purgeDeleted();

          // Load statistics data
          long dayTime;
          long now = System.currentTimeMillis();
          // Truncates to midnight UTC as in handleAdRequest, then drops stats older than the
          // retention period measured back from that midnight. For example, a 7-day retention
          // keeps rows from 7 days before today's midnight onward.
          dayTime = now - (now % (3600 * 24 * 1000));
          long retentionTime = sdkConfig.getAppConfig().getRetentionMs();
          database.deleteDailyBefore(dayTime - retentionTime);
          impressionStats = database.getDailyStats();

          // Get all the ad profiles stored in the database.
          SparseArray<String> npAdList = database.getProfileJsons();
          List<AdSlot> newList = new LinkedList<>();

          for (int i = 0; i < npAdList.size(); i++) {
            JSONObject jsonData = new JSONObject(npAdList.valueAt(i));
            AdSlot campaign = AdSlot.parse(jsonData);
            if (campaign != null) {
              campaign.setProfileId(npAdList.keyAt(i));

              // Profiles with no status record, and rows that do not parse as a profile, are
              // deleted from the database.
              if (!campaignStatuses.containsKey(campaign.getKey())) {
                database.deleteProfile(campaign.getProfileId());
              } else {
                newList.add(campaign);
              }
            } else {
              AdLogger.warn("Get response from DB that is not a valid profile : %s", npAdList.valueAt(i));
              database.deleteProfile(npAdList.keyAt(i));
            }
          }

          providers = new SparseArray<>();
          if (adSource == null) {
            JSONObject adSourceObj = storage.readJson(".ad_source");
            if (adSourceObj != null) {
              adSource = AdSourceConfig.parse(adSourceObj);
            }
          }
          if (adSource != null) {
            sdk.getConfig().setAppConfig(adSource.appConfig);
            for (int i = 0; i < adSource.providers.size(); i++) {
              AdProvider provider = adSource.providers.valueAt(i);

              // ADLIST slots from the cached lists are appended to the same list as the stored
              // profiles before that provider's session is created.
              loadAdList(provider, newList);

              ProviderSession session = new ProviderSession(AdRepository.this, adSource.appConfig, adSource.inventories, provider,
                  adSource.units.get(provider.providerId));
              providers.put(provider.providerId, session);
            }
          }

          // Load frequency cap data
          capManager.load();

          long currentTime = sdkConfig.getClock().now();
          // Hash map for file names
          Map<String, Boolean> currentAssets = new HashMap<>();
          // Applies each slot's status record. A slot without a record is marked deleted. Slots
          // that are deleted or past their end time are removed, with their status dropped and
          // cached usage reported. The surviving slots' image, video and cover file names are
          // collected so the file cleanup below keeps them.
          Iterator<AdSlot> it = newList.iterator();
          while (it.hasNext()) {
            AdSlot slot = it.next();
            String name = slot.getKey();
            CapStorage.CampaignStatus cap = campaignStatuses.get(name);
            if (cap != null) {
              slot.setStatus(AdSlot.AdStatus.values()[cap.status]);
              slot.setLastShown(cap.lastShownTime);
              slot.setImpressionCount(cap.impressions);
              slot.setTotalImpressions(cap.impressions);
              slot.setClickCount(cap.clicks);
              slot.setRemainingCount(cap.remaining);
            } else {
              AdLogger.warn("Something wrong with campaign status!");
              slot.setStatus(AdSlot.AdStatus.MARK_DELETED);
            }

            if (slot.getStatus() == AdSlot.AdStatus.MARK_DELETED ||
                slot.getEndTime() < currentTime) {
              if (cap != null) {
                // Report data if files were cached
                if (slot.getProfileId() != -1) {
                  database.deleteProfile(slot.getProfileId());
                  if (cap.fileSize > 0) {
                    JSONObject props = ReportBuilder.create(slot);
                    ReportBuilder.put(props, ReportField.TOTAL_FILE_SIZE, cap.fileSize);
                    ReportBuilder.put(props, ReportField.REUSE, cap.reuse);
                    ReportBuilder.put(props, ReportField.IMPRESSIONS, cap.impressions);
                    sdk.getReportSender().reportDeleted(props);
                  }
                } else if (cap.fileSize > 0) {
                  // Report ad object has been deleted
                  sdk.getReportSender().recordTraffic(slot.getKey(), cap.impressions, cap.fileSize);
                }
                campaignStatuses.remove(slot.getKey());
              }
              it.remove();
              continue;
            }

            // Collect asset file names in use
            Map<AssetType, Asset> assets = slot.getAssets();
            for (Map.Entry<AssetType, Asset> entry : assets.entrySet()) {
              Asset asset = entry.getValue();

              switch (asset.getType()) {
                case IMAGE:
                  ImageAsset image = (ImageAsset) asset;
                  currentAssets.put(image.getFileName(), true);
                  break;

                case VIDEO:
                  VideoAsset video = (VideoAsset) asset;
                  currentAssets.put(video.getFileName(), true);
                  break;
              }
            }
            AdDeliveryHelper.addCoverEntries(slot, currentAssets);
          }

          try {
            // Delete expired cached resources
            long fileExpire = sdkConfig.getAppConfig().getFileMaxAge();
            long referenceTime = System.currentTimeMillis();

            String mainFolder = FileStorage.getInstance(sdkConfig.getContext()).getRootPath();
            String extraFolder = FileStorage.getInstance(sdkConfig.getContext()).getRootPath();

            if (FileStorage.isExternalAvailable()) {
              deleteExpiredFiles(mainFolder, currentAssets, referenceTime, fileExpire);
            }

            if (!mainFolder.equals(extraFolder)) {
              deleteExpiredFiles(extraFolder, currentAssets, referenceTime, fileExpire);
            }
          } catch (Throwable e) {
            ErrorReporter.report(eventBus, e);
          }

          // Sessions are initialised only after the slot list is rebuilt; completion then comes
          // from their READY events through onNetworkEvent.
          for (int i = 0; i < providers.size(); i++) {
            providers.valueAt(i).init();
          }

          adListLoaded = true;
          notifyAdListChanged(newList);
        } catch (Throwable e) {
          ErrorReporter.report(eventBus, e);
          finishCallback(false);
        } finally {
          // With no sessions there is no READY to wait for, so success is reported here; after a
          // failure the callback was already cleared by finishCallback(false).
          loading = false;

          if (providers.size() == 0) {
            finishCallback(true);
          }
        }
      }
    });
  }

  /**
   * Asks each session that has not finished loading for its next load; sessions already loaded are
   * skipped. Completion comes from READY events unless there are no sessions.
   */
  private void refreshAdsFromCache() {
    post(new Runnable() {
      @Override
      public void run() {
        try {
          for (int i = 0; i < providers.size(); i++) {
            if (!providers.valueAt(i).loaded) {
              providers.valueAt(i).loadNext();
            }
          }
        } catch (Throwable e) {
          ErrorReporter.report(eventBus, e);
          finishCallback(false);
        } finally {
          if (providers.size() == 0) {
            finishCallback(true);
          }
        }
      }
    });
  }

  private void reportSessionEnd() {
    // Runs on the repository thread, which makes the other changes to adList and
    // campaignStatuses. It works on copies of adList and visibleCampaigns.
    post(new Runnable() {
      @Override
      public void run() {
        try {
          // Nothing runs until the list, visible set, status map and app config all exist.
          if (adList != null && visibleCampaigns != null &&
              campaignStatuses != null && sdkConfig.getAppConfig() != null) {

            List<AdSlot> adSourceList = new LinkedList<>();
            adSourceList.addAll(adList);

            Set<String> visibles = new HashSet<>();
            visibles.addAll(visibleCampaigns);

            // Unused files older than this are deleted
            long fileExpire = sdkConfig.getAppConfig().getFileMaxAge();
            long referenceTime = System.currentTimeMillis();
            long currentTime = sdkConfig.getClock().now();

            // Hash map for file names
            Map<String, Boolean> currentAssets = new HashMap<>();
            Iterator<AdSlot> it = adSourceList.iterator();
            while (it.hasNext()) {
              AdSlot slot = it.next();

              // Check whether we have already seen the status
              String key = slot.getKey();
              CapStorage.CampaignStatus cap = campaignStatuses.get(key);
              if (cap == null) {
                AdLogger.warn("Something wrong with campaign status!");
                // The MARK_DELETED status is set on the shared slot object, not only on the copy.
                slot.setStatus(AdSlot.AdStatus.MARK_DELETED);
              }

              // A visible campaign is kept even when deleted or past its end time, so an ad on
              // screen keeps its files and status.
              if (!visibles.contains(key) &&
                  (slot.getStatus() == AdSlot.AdStatus.MARK_DELETED ||
                      slot.getEndTime() < currentTime)) {
                // Remove campaign from database
                if (cap != null) {
                  if (slot.getProfileId() != -1) {
                    database.deleteProfile(slot.getProfileId());
                    // Report data if files were cached
                    if (cap.fileSize > 0) {
                      JSONObject props = ReportBuilder.create(slot);
                      ReportBuilder.put(props, ReportField.TOTAL_FILE_SIZE, cap.fileSize);
                      ReportBuilder.put(props, ReportField.REUSE, cap.reuse);
                      ReportBuilder.put(props, ReportField.IMPRESSIONS, cap.impressions);
                      sdk.getReportSender().reportDeleted(props);
                    }
                  } else if (cap.fileSize > 0) {
                    // Report ad object has been deleted
                    sdk.getReportSender().recordTraffic(slot.getKey(), cap.impressions, cap.fileSize);
                  }
                  // The status record is dropped, but only the copy loses the slot; the live
                  // adList still holds it.
                  campaignStatuses.remove(slot.getKey());
                }
                it.remove();
                continue;
              }

              // Collect asset file names in use
              Map<AssetType, Asset> assets = slot.getAssets();
              for (Map.Entry<AssetType, Asset> entry : assets.entrySet()) {
                Asset asset = entry.getValue();

                switch (asset.getType()) {
                  case IMAGE:
                    ImageAsset image = (ImageAsset) asset;
                    currentAssets.put(image.getFileName(), true);
                    break;

                  case VIDEO:
                    VideoAsset video = (VideoAsset) asset;
                    currentAssets.put(video.getFileName(), true);
                    break;
                }
              }
              AdDeliveryHelper.addCoverEntries(slot, currentAssets);
            }

            String mainFolder = FileStorage.getInstance(sdkConfig.getContext()).getRootPath();
            String extraFolder = FileStorage.getInstance(sdkConfig.getContext()).getRootPath();

            if (FileStorage.isExternalAvailable()) {
              deleteExpiredFiles(mainFolder, currentAssets, referenceTime, fileExpire);
            }

            if (!mainFolder.equals(extraFolder)) {
              deleteExpiredFiles(extraFolder, currentAssets, referenceTime, fileExpire);
            }
          }
        } catch (Throwable e) {
          ErrorReporter.report(eventBus, e);
        }
      }
    });
  }

  /**
   * Finds the campaign from current ad list with the thread safe methods
   */
  public synchronized AdSlot findCampaign(String profileKey) {
    AdSlot campaign = null;
    // Returns the first slot with the key, or null when none matches.
    for (AdSlot slot : adList) {
      if (slot.getKey().equals(profileKey)) {
        campaign = slot;
        break;
      }
    }
    return campaign;
  }

  public Object queryDeliveryResult(String action, JSONObject config) {
    try {
      // Only "ALLOWED_DELIVERY" is answered, with "Y" or "N"; any other action gives an empty
      // string.
      if (action != null && action.equals("ALLOWED_DELIVERY")) {
        return checkDeliverySetting(config);
      }
    } catch (Exception e) {
      AdLogger.error(e);
    }
    return "";
  }

  @Override
  public List<EventDispatcher.EventType> getEventTypes() {
    return Arrays.asList(listenedTypes);
  }

  /**
   * Gets the campaign summaries
   *
   * @return the campaign summaries
   */
  public List<CampaignSummary> getCampaignSummaries(int providerId) {
    List<CampaignSummary> result = new LinkedList<>();

    // Builds summaries of this provider's slots, with key and priority as strings and the status
    // as its ordinal.
    for (AdSlot slot : adList) {
      if (slot.getProviderId() == providerId) {
        CampaignSummary campaignSummary = new CampaignSummary();
        campaignSummary.providerId = providerId;
        campaignSummary.campaignId = String.valueOf(slot.getKey());
        campaignSummary.priority = String.valueOf(slot.getPriority());
        campaignSummary.profileId = slot.getProfileId();
        campaignSummary.status = slot.getStatus().ordinal();
        result.add(campaignSummary);
      }
    }

    return result;
  }

  /**
   * Handles a network event.
   *
   * @param id        ad provider id
   * @param eventData event data
   */
  public void onNetworkEvent(int id, JSONObject eventData) {
    try {
      // Events are acted on only while the SDK config reports not running; otherwise they are
      // dropped without any log.
      if (!sdkConfig.isRunning()) {
        String type = eventData.getString("type");
        if (type.equals("UPDATE_SERVER_TIME")) {
          updateServerTime(eventData.getLong("server_time"));
        } else if (type.equals("UPDATE_AD_LIST")) {
          updateAdList(id, eventData.getJSONObject("adlist"));
        } else if (type.equals("UPDATE_AD_UNIT")) {
          updateUnits(id, eventData.getJSONArray("units"));
        } else if (type.equals("NEW_AD_PROFILE")) {
          handleNewProfile(id, eventData.getInt("unit_id"), eventData.getJSONObject("profile"));
        } else if (type.equals("NO_AD_PROFILE")) {
          handleNoProfile(id, eventData.getInt("unit_id"));
        } else if (type.equals("ADREQ")) {
          handleAdRequest(id, eventData.getJSONObject("props"));
        } else if (type.equals("SLEEP")) {
          updateWakeTime(id, eventData.getInt("unit_id"), eventData.getLong("get_up_time"));
        } else if (type.equals("READY")) {
          // Success is reported only once every session reports ready; with no sessions ready
          // stays true.
          boolean ready = true;
          for (int i = 0; i < providers.size(); i++) {
            ready &= providers.valueAt(i).isReady();
          }

          if (ready) {
            finishCallback(true);
          }
        } else {
          // Unknown types are logged and otherwise ignored.
          AdLogger.warn("Receive unknown event(%s) from network(%d) : %s", type, id, eventData.toString());
        }
      }
    } catch (Throwable e) {
      ErrorReporter.report(eventBus, e);
    }
  }

  /**
   * Both intervals are always replaced. A refresh is flagged pending when the key changes. For
   * example, null to "a" flags a refresh and "a" to null flags one too.
   */
  public synchronized void updateSettings(long refresh, long interval, String key) {
    refreshInterval = refresh;
    updateInterval = interval;

    if (settingsKey != key) {
      if ((settingsKey != null && !settingsKey.equals(key)) || settingsKey == null) {
        sdkConfig.setRefreshPending(true);
      }
    }

    settingsKey = key;
  }

  @Override
  public void onEvent(Bundle data) {
    try {
      if (!shutDown) {
        // The bus carries the type as an ordinal of EventType.
        EventDispatcher.EventType type = EventDispatcher.EventType.values()[
            data.getInt("type")];

        if (type == EventDispatcher.EventType.SESSION_END) {
          reportSessionEnd();
        } else if (type == EventDispatcher.EventType.AD_VIEW_ATTACHED_TO_WINDOW_STATE) {
          // A result of 1 means the view was attached; any other value removes the campaign from
          // the visible set.
          boolean isVisible = data.getInt("result") == 1;
          String entry = data.getString("campaign_id");
          if (isVisible) {
            visibleCampaigns.add(entry);
          } else {
            visibleCampaigns.remove(entry);
          }
        } else if (type == EventDispatcher.EventType.SDK_SHUT_DOWN) {
          shutDown = true;
        }
      }
    } catch (Throwable e) {
      ErrorReporter.report(eventBus, e);
    }
  }

  /**
   * Must be set before loads run, because the loading tasks call into the SDK core for context,
   * ready profiles and reports.
   */
  public void setSdk(SdkCore sdkInstance) {
    sdk = sdkInstance;
  }

  public void setListener(AdListener l) {
    listener = l;
  }

  /**
   * Does nothing when no session exists for the provider: the callback is neither stored nor
   * called. A second request for the same unit replaces the earlier callback.
   */
  public void requestProfile(UnitConfig config, ProfileCallback cb, JSONObject jsonObject) {
    ProviderSession session = providers.get(config.providerId);
    if (session != null) {
      session.requestProfile(config, jsonObject);
      pendingProfiles.put(config.unitId, cb);
      // Marks the time of the profile request, which isWithinGuardTime measures against guardTime.
      config.lastRequestTime = System.currentTimeMillis();
    }
  }

  /**
   * A new callback replaces any earlier one not yet called, which is then never called.
   */
  public void loadAds(ReadyCallback cb) {
    readyCallback = cb;
    if (!adListLoaded) {
      loadCampaigns();
    } else {
      reloadAds();
    }
  }

  public void setLogger(EventLogger logger) {
    this.logger = logger;
  }

  /**
   * Updates the given slot object and persists the status if a record exists for its key.
   */
  public void updateStatus(AdSlot slot, AdSlot.AdStatus status) {
    slot.setStatus(status);
    setCampaignStatus(slot.getKey(), status.ordinal());
  }

  /**
   * Sets the status on the matching slot in adList, which may be a different object from the
   * argument, then persists the status, reuse flag and file size.
   */
  public void updateStatusAndReuse(AdSlot slot, AdSlot.AdStatus status, boolean reuse, long fileSize) {
    if (adList != null && adList.size() > 0) {
      for (AdSlot camp : adList) {
        if (camp.getKey().equals(slot.getKey())) {
          camp.setStatus(status);
          break;
        }
      }
    }
    updateCampaignStatus(slot.getKey(), status.ordinal(), reuse, fileSize);
  }

  /**
   * Runs the task inline when already on the repository thread, so tasks that post further work
   * run it synchronously instead of queueing behind themselves.
   */
  public void post(Runnable task) {
    if (handlerThread.getThreadId() == Thread.currentThread().getId()) {
      task.run();
    } else {
      handler.post(task);
    }
  }

  /**
   * Always queues, even from the repository thread.
   */
  public void postDelayed(Runnable task, long delay) {
    handler.postDelayed(task, delay);
  }

  public boolean hasPendingProfile(UnitConfig unit) {
    return pendingProfiles.get(unit.unitId) != null;
  }

  /**
   * Eligible only when the campaign is READY with all assets on disk, and the key has an ad info
   * with a placement key. In addition, one of the campaign's placement ids must map to an ad info
   * matching the key, the campaign must be scheduled now, its tags must match the installed
   * packages, an app config must exist, and no filter rule may reject it. Any exception leaves the
   * result false.
   */
  public boolean canShow(String key, String profileKey) {
    boolean eligible = false;

    try {
      AdSlot campaign = findCampaign(profileKey);
      if (campaign != null && ListUtils.hasAllAssets(sdk.getContext(), campaign.getAssets()) &&
          campaign.getStatus() == AdSlot.AdStatus.READY) {
        // Looking up ad info for the key
        AdInfo adInfo = sdkConfig.getAdInfoByPlacement(key);
        if (adInfo != null && adInfo.getPlacementKey() != null) {
          // Looking up all inventory objects for the campaign
          boolean foundPlacement = false;
          String[] inventoryIds = campaign.getPlacementIds();
          for (String placementId : inventoryIds) {
            AdInfo inventory = sdkConfig.getAdInfoByPlacement(placementId);
            if (inventory != null && inventory.matches(key)) {
              foundPlacement = true;
              break;
            }
          }

          // Disqualified if no inventory for the ad key
          if (!foundPlacement) {
            return false;
          }

          long currentTime = sdkConfig.getClock().now();

          if (!AdDeliveryHelper.isScheduled(campaign, currentTime)) {
            return false;
          }

          // Installed packages are collected into a set for tag matching.
          List<String> pkgList = sdkConfig.getInstalledPackages();
          Set<String> packages = new HashSet<>();
          for (String pkg : pkgList) {
            packages.add(pkg);
          }

          if (!AdDeliveryHelper.matchesTags(campaign.getTagConfig(), packages)) {
            return false;
          }

          AppConfig appConfig = sdkConfig.getAppConfig();
          if (appConfig == null) {
            return false;
          }

          // Check whether any rules disqualify the campaign
          eligible = !AdDeliveryHelper.shouldFilter(campaign, currentTime, appConfig.getMaxCapFor(adInfo.getPlacementKey()),
              sdkConfig.getDeliveryMode(), false, sdkConfig.getBlacklist(), capManager, sdk.getNetworkType());
        }
      }
    } catch (Throwable e) {
      ErrorReporter.report(eventBus, e);
    }

    return eligible;
  }

  public synchronized boolean updateAdSource(JSONObject adSourceObj) {
    try {
      AdSourceConfig adSourceParsed = AdSourceConfig.parse(adSourceObj);
      if (adSourceParsed != null) {
        sdkConfig.setRefreshPending(false);
        boolean result = storage.saveJson(".ad_source", adSourceObj.toString());
        if (result) {
          long lastUpdate = 0;
          if (adSource != null) {
            lastUpdate = adSource.updatedTime;
          }
          adSource = adSourceParsed;
          adSourceChanged = adSource.updatedTime != lastUpdate;
          return true;
        }
      }
    } catch (Throwable e) {
      ErrorReporter.report(eventBus, e);
    }
    return false;
  }

  public JSONObject getAdList(int providerId) {
    return storage.readJson(storage.keyOf(providerId, ".ad_list"));
  }

  public void start() {
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper()) {
      @Override
      public void handleMessage(Message msg) {
      }
    };
    initCampaigns();
  }

  public void refreshAds(ReadyCallback cb) {
    readyCallback = cb;
    if (!adListLoaded) {
      loadCampaigns();
    } else {
      refreshAdsFromCache();
    }
  }

  public void cancel(Runnable task) {
    handler.removeCallbacks(task);
  }

  public void reportAdEvent(String event) {
    if (sdk.getPreviewController() != null) {
      sdk.getPreviewController().updatePreview(event);
    }
  }

  /**
   * Example: a last request at 10,000 ms with a guard time of 5,000 ms is still guarded at 14,000
   * ms, since 4,000 < 5,000. A guard time of 0 does not block unless the clock goes backwards.
   */
  public boolean isWithinGuardTime(UnitConfig unitConfig) {
    return (System.currentTimeMillis() - unitConfig.lastRequestTime) < unitConfig.guardTime;
  }

  public MacroValues getMacroValues() {
    return sdkConfig.getMacroValues();
  }

  /**
   * Counts an impression for a campaign with a status record, using the SDK clock for the last
   * shown time. A remaining count of -1 or 0 is left unchanged and positive counts are
   * decremented. Reaching 0 marks the campaign MARK_DELETED; for example, remaining 1 becomes 0
   * and the status changes. The matching slot in adList is updated, and the row is persisted.
   */
  public synchronized void onImpression(String key) {
    CapStorage.CampaignStatus cap = campaignStatuses.get(key);
    if (cap != null) {
      cap.lastShownTime = sdkConfig.getClock().now();
      cap.impressions = cap.impressions + 1;
      if (cap.remaining != -1 && cap.remaining > 0) {
        cap.remaining = cap.remaining - 1;
      }
      if (cap.remaining == 0) {
        cap.status = AdSlot.AdStatus.MARK_DELETED.ordinal();
      }

      // Frequency caps are counted with device time, while lastShownTime above uses the SDK clock.
      long time = System.currentTimeMillis();
      // Only the first slot with the key is updated, and it also records the impression against
      // its cap keys.
      for (AdSlot slot : adList) {
        if (slot.getKey().equals(key)) {
          capManager.recordImpression(slot.getId(), slot.getTagConfig().getCapKeys(), time);
          slot.setStatus(AdSlot.AdStatus.values()[cap.status]);
          slot.setLastShown(cap.lastShownTime);
          slot.setImpressionCount(cap.impressions);
          slot.setRemainingCount(cap.remaining);
          break;
        }
      }
      database.saveStatus(key, cap.status, cap.reuse, cap.fileSize,
          cap.lastShownTime, cap.impressions, cap.clicks, cap.remaining);
    }
  }

  /**
   * Returns the live reference; the update paths swap in new lists rather than editing this one,
   * so its membership stays fixed for a reader.
   */
  public synchronized List<AdSlot> getCurrentAdList() {
    return adList;
  }

  /**
   * Counts a click for a campaign with a status record, mirrors it onto the first matching slot
   * and persists the row.
   */
  public synchronized void onClick(String key) {
    CapStorage.CampaignStatus cap = campaignStatuses.get(key);
    if (cap != null) {
      cap.clicks = cap.clicks + 1;

      for (AdSlot slot : adList) {
        if (slot.getKey().equals(key)) {
          slot.setClickCount(cap.clicks);
          break;
        }
      }

      database.saveStatus(key, cap.status, cap.reuse, cap.fileSize,
          cap.lastShownTime, cap.impressions, cap.clicks, cap.remaining);
    }
  }

  public CapStorage.CampaignStatus getCampaignStatus(String profileKey) {
    return campaignStatuses.get(profileKey);
  }

  public synchronized List<UnitConfig> getUnitConfigs() {
    return unitConfigs;
  }

  /**
   * Clears the stored tables only; the in-memory status map, stats and slot list are left as they
   * are.
   */
  public synchronized void clearCache() {
    database.clearAll();
  }

  public boolean hasKey(String key) {
    return sdkConfig.hasPlacement(key);
  }

  public synchronized void clearAdsCache() {
    cacheDatabase.clear();
  }

  public synchronized SparseArray<String> getStoredProfiles() {
    return database.getProfileJsons();
  }

  public synchronized List<CapStorage.DailyStat> getImpressionStats() {
    return database.getDailyStats();
  }

  public synchronized List<CapStorage.CampaignStatus> getCampaignsFromDb() {
    return database.getCampaignStatuses();
  }

  public synchronized List<CapStorage.CapConfig> getCapConfigs() {
    return database.getCapConfigs();
  }

  /**
   * Collects the cached lists of ADLIST providers, keyed by provider id; providers without a
   * cached list are left out.
   */
  public synchronized SparseArray<JSONObject> getAdListJsons() {
    SparseArray<JSONObject> result = new SparseArray<>();
    if (adSource != null) {
      for (int i = 0; i < adSource.providers.size(); i++) {
        AdProvider provider = adSource.providers.valueAt(i);

        // This case happens only for adlist
        if (provider.type.equals("ADLIST")) {
          try {
            JSONObject adListObj = storage.readJson(storage.keyOf(provider.providerId, ".ad_list"));
            if (adListObj != null) {
              result.put(provider.providerId, adListObj);
            }
          } catch (Throwable e) {
            ErrorReporter.report(eventBus, e);
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns the raw stored ad source, or "{}" when none is stored.
   */
  public synchronized String getAdSourceJson() {
    String result = "{}";
    if (storage.hasKey(".ad_source")) {
      result = storage.readString(".ad_source");
    }
    return result;
  }

  public AdSettings getConstraints() {
    return sdkConfig.getSettings();
  }

  public AppConfig getAppConfig() {
    return sdkConfig.getAppConfig();
  }

  public synchronized boolean hasPendingLoads() {
    // True until the ad list has loaded. After that it is true only if an active provider with
    // units is a stale ADLIST, or is an ADTAG that has not loaded.
    boolean result = true;
    if (adListLoaded) {
      result = false;
      boolean isStale = isAdListStale();
      for (int i = 0; i < providers.size(); i++) {
        ProviderSession provider = providers.valueAt(i);
        if (!provider.paused && provider.units != null) {

          // This case happens only for adlist
          if (provider.provider.type.equals("ADLIST") && isStale) {
            result = true;
            break;
          }

          if (provider.provider.type.equals("ADTAG") && !provider.loaded) {
            result = true;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Deletes the campaign of every stored profile by its parsed key, then vacuums; an exception
   * stops the loop and skips the vacuum.
   */
  public void clearStoredProfiles() {
    try {
      SparseArray<String> storedProfiles = database.getProfileJsons();
      if (storedProfiles != null) {
        for (int i = 0; i < storedProfiles.size(); i++) {
          JSONObject jsonData = new JSONObject(storedProfiles.valueAt(i));
          AdSlot campaign = AdSlot.parse(jsonData);
          database.deleteCampaign(campaign.getKey());
        }

        // Vacuuming the database
        database.vacuum();
      }
    } catch (Throwable e) {
      ErrorReporter.report(eventBus, e);
    }
  }

  public synchronized boolean shouldRefresh() {
    boolean refresh = false;
    // Only considered when preloading is enabled and the SDK config reports not running.
    if (sdkConfig.getAppConfig().isPreloadEnabled() && !sdkConfig.isRunning()) {
      long updatePeriod = updateInterval;
      String key = settingsKey;

      long lastUpdate = storage.getLastUpdated(".ad_source");

      // Needs a settings key, and either a forced refresh or an ad source older than
      // updateInterval, for example more than 60,000 ms. Math.abs also counts a clock set
      // backwards.
      if (key != null &&
          (sdkConfig.isForceRefresh() || Math.abs(System.currentTimeMillis() - lastUpdate) >
              updatePeriod)) {
        refresh = true;
      }
    }

    return refresh;
  }

  public synchronized boolean isAdSourceChanged() {
    return adSourceChanged;
  }

  public synchronized boolean isAdListStale() {
    boolean isStale = false;
    // Example: with a refreshInterval of 600,000 ms, a cached list saved 700,000 ms ago makes the
    // result stale. Without an ad source, with preload disabled, or while running, the result is
    // false.
    if (adSource != null && sdkConfig.getAppConfig().isPreloadEnabled() && !sdkConfig.isRunning()) {
      for (int i = 0; i < adSource.providers.size(); i++) {
        AdProvider provider = adSource.providers.valueAt(i);

        // This case happens only for adlist
        if (provider.type.equals("ADLIST")) {
          long lastListUpdate = storage.getLastUpdated(storage.keyOf(provider.providerId, ".ad_list"));
          // The list is stale when any ADLIST provider's cached list is older than refreshInterval.
          if (Math.abs(System.currentTimeMillis() - lastListUpdate) > refreshInterval) {
            isStale = true;
            break;
          }
        }
      }
    }

    return isStale;
  }

  public synchronized FrequencyCapManager getCapManager() {
    return capManager;
  }

  public DataCache getStorage() {
    return storage;
  }

  /**
   * A flat view of one slot for a provider, with key and priority as strings and the status as an
   * ordinal.
   */
  public static class CampaignSummary {
    public int providerId;

    public int profileId;

    /**
     * The campaign id.
     */
    public String campaignId;

    /**
     * The campaign priority.
     */
    public String priority;

    /**
     * The campaign status.
     */
    public int status;
  }

  /**
   * One ad unit of a provider, parsed by updateUnits. The counters and the request time are
   * runtime state rather than server data.
   */
  public static class UnitConfig {
    /**
     * The unit id
     */
    public int unitId;

    /**
     * The provider id
     */
    public int providerId;

    /**
     * The placement groups
     */
    public String[] placementGroups;

    /**
     * The weight
     */
    public double weight;

    /**
     * The profile key
     */
    public String profileKey;

    /**
     * The unit type
     */
    public String type;

    /**
     * Whether supports video ads
     */
    public boolean hasVideo;

    /**
     * The properties
     */
    public JSONObject props;

    /**
     * Number of ADREQ events for the unit: stored daily rows added by updateUnits plus live ones
     * from handleAdRequest.
     */
    public int impressionCount;

    /**
     * Number of those requests whose result was 1.
     */
    public int clickCount;

    /**
     * The guard time
     */
    public long guardTime;

    /**
     * The time of the last profile request
     */
    public long lastRequestTime;

    /**
     * The wake-up time
     */
    public long wakeUpTime;

    /**
     * The global fill rate
     */
    public double globalFillRate;

    /**
     * Tag cap settings parsed from the unit JSON.
     */
    public AdSlot.TagConfig tagConfig;

    /**
     * The mediation layer
     */
    public int layer;

    /**
     * Cap labels parsed from the unit JSON.
     */
    public AdSlot.CapLabels capLabels;
  }

  /**
   * Receives the outcome of loadAds or refreshAds; finishCallback clears it after one call.
   */
  public interface ReadyCallback {
    void onFinished(boolean success);
  }

  /**
   * Answers a requestProfile call; a registered callback receives at most one of these two calls
   * before it is removed.
   */
  public interface ProfileCallback {
    void onProfileUpdated(AdSlot profile);

    void onLoadFinished();
  }
}
