/*
 * Decides which ad slots to download and which ad units to request profiles for. It works either
 * for one placement group (requestFlyingAd, preload, pending preloads in schedule) or for every
 * group at once (predictivePrefetch, run by schedule when the ad filter is disabled). Both paths
 * apply the same gates, collect candidate slots and unit configs into priority queues ordered by
 * PrefetchTask.PriorityComparator, then drain each queue up to a count taken from the filter
 * rule's limit. Slot tasks become DownloadItems whose callbacks record the in-flight slot and
 * asset under the instance lock, while runs of unit tasks become profile requests to the store.
 * After shutDown sets its flag, preload, schedule and both prefetch passes return early.
 */
package com.a.d.engine;

import android.util.SparseBooleanArray;

import com.ads.sdk.config.AdConfig;
import com.ads.sdk.config.AdFilter;
import com.ads.sdk.control.AssetCache;
import com.ads.macros.AdRepository;
import com.ads.sdk.download.DownloadItem;
import com.ads.sdk.download.DownloadManager;
import com.ads.delivery.AdDeliveryHelper;
import com.ads.sdk.model.AdInfo;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.BillingType;
import com.ads.sdk.model.StreamMode;
import com.ads.sdk.model.asset.Asset;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ads.sdk.model.asset.VideoAsset;
import com.ads.sdk.tracking.DownloadTracker;
import com.ads.util.AdLogger;
import com.ads.sdk.util.CampaignUtils;
import com.ad.stream.util.ErrorReporter;
import com.ads.util.FileStorage;
import com.ads.util.ListUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

//Chooses which ad profiles and ad units are prefetched for each placement group.
public class Prefetcher {
	/**
	 * Loaded from the settings by reload; every prefetch path returns early while it is false.
	 */
	private boolean serving = false;
	/**
	 * Set only by reload, so it stays null if settings were never present; both passes read show
	 * intervals from it without a null check.
	 */
	private AssetCache assetCache = null;

	private SdkCore controller = null;
	/**
	 * Starts from config.isEnabled() in the constructor and can be changed later through
	 * setAssetReady; prefetching requires it true.
	 */
	private boolean assetReady = false;
	/**
	 * Only ever set to true, by shutDown(); nothing shown resets it.
	 */
	private boolean shutDown = false;

	/**
	 * Slot whose asset is downloading now, set in onStart and cleared on completion or on a
	 * matching failure; read and written under the Prefetcher lock. Prefetch passes treat its id
	 * as already queued and its index as occupied.
	 */
	private AdSlot downloadingProfile = null;
	private DownloadTracker tracker = null;
	/**
	 * In-flight item, cancelled by updateDownloadStrategy and shutDown.
	 */
	private DownloadItem downloadingAsset = null;

	/**
	 * controller must be assigned before reload(), since reload reads the config through it.
	 */
	public Prefetcher(SdkCore manager) {
		tracker = new DownloadTracker();
		controller = manager;
		reload();
		assetReady = manager.getConfig().isEnabled();
	}

	/**
	 * Blends a smoothed click rate with the unit's global fill rate, weighted by factor. Example:
	 * factor 0.2, 1 click, 9 impressions, smoothing 1, fill rate 0.5 gives 0.8 * (2 / 10) + 0.2 *
	 * 0.5 = 0.26.
	 */
	private double computeScore(double factor, AdRepository.UnitConfig unitConfig,
			double smoothing) {
		return (1 - factor) * ((unitConfig.clickCount + smoothing)/(unitConfig.impressionCount + smoothing))+
			factor * unitConfig.globalFillRate;
	}

	/**
	 * Builds a download for one video or image asset of the slot and returns null for any other
	 * type, a missing url or name, or a zero size; callers skip a null result.
	 */
	private DownloadItem createDownload(final AdSlot slot, Asset asset) {
		DownloadItem download = null;
		long size = 0;
		String url = null;
		String name = null;
		String hash = null;

		switch (asset.getType()) {
			case VIDEO: {
				VideoAsset videoAsset = (VideoAsset) asset;
				size = videoAsset.getSize();
				url = videoAsset.getUrl();
				name = videoAsset.getFileName();
				hash = videoAsset.getHash();
				break;
			}
			case IMAGE: {
				ImageAsset imageAsset = (ImageAsset) asset;
				size = imageAsset.getSize();
				url = imageAsset.getUrl();
				name = imageAsset.getFileName();
				hash = imageAsset.getHash();
				break;
			}
		}
		// Returning here yields null, which keeps this asset out of the queue and leaves
		// hasContent unchanged for it.
		if (url == null || name == null || size == 0) return download;

		download = new DownloadItem();
		download.setSize(size);
		download.setUrl(url);
		// The file name is appended straight onto the storage root path with no separator added.
		download.setPath(FileStorage.getInstance(controller.getContext()).getRootPath() + name);
		// The slot id is stored as a string so onFailure can match it against downloadingProfile.
		download.setSlotId(String.valueOf(slot.getId()));
		download.setHash(hash);
		download.setStartTime(System.currentTimeMillis());
		download.setCallback(new DownloadManager.DownloadCallback() {
			@Override
			public void onFailure(DownloadItem item, int code, long contentLength) {
				// In-flight state is cleared only when the failed item belongs to the recorded
				// slot, so a failure from another slot's download leaves the current record
				// intact.
				synchronized (Prefetcher.this) {
					if (downloadingProfile != null && item.getSlotId().equals(String.valueOf(downloadingProfile.getId()))) {
						downloadingProfile = null;
						downloadingAsset = null;
					}
				}
				AdLogger.warn("Failed to download asset[%s] for error[%s]", item.getPath(), DownloadManager.describeError(code));
				if (controller.getPreviewController() != null) {
					controller.getPreviewController().updatePreview(String.format("Failed to download asset[%s] for error[%s]", item.getPath(), DownloadManager.describeError(code)));
				}
				// When AdDeliveryHelper.isCoverMissing reports true for this slot's assets, the
				// file at the item's path is deleted if present.
				if (AdDeliveryHelper.isCoverMissing(controller.getContext(), slot.getAssets())) {
					File asset = new File(item.getPath());
					if (asset.exists()) {
						try {
							asset.delete();
							AdLogger.warn("delete " + item.getFileName());
						} catch (Throwable t) {
							ErrorReporter.report(controller.getCallback(), t);
						}
					}
				}
				// Traffic is reported with the real error code here, while onCompleted passes -1.
				controller.onDownloadTraffic(item, contentLength, code);
			}

			@Override
			public void onCancel(DownloadItem item) {
			}

			@Override
			public boolean onStart(DownloadItem item) {
				// Records this slot and item as the single in-flight download so later passes do
				// not enqueue them again; always returns true.
				synchronized (Prefetcher.this) {
					downloadingProfile = slot;
					downloadingAsset = item;
				}
				if (controller.getPreviewController() != null) {
					controller.getPreviewController().updatePreview(String.format("Start to download [%s]", item.getFileName()));
				}
				return true;
			}

			@Override
			public void onCompleted(DownloadItem item, long contentLength) {
				try {
					AdLogger.warn("download onCompleted [%s]",item.getFileName());
					if (controller.getPreviewController() != null) {
						controller.getPreviewController().updatePreview(String.format("download onCompleted [%s]", item.getFileName()));
					}
					// saveProfile runs first, so hasAllAssets is checked only after the cover and
					// database insert succeeded.
					if (saveProfile(slot) && ListUtils.hasAllAssets(controller.getContext(), slot.getAssets())) {
						if (slot.getStatus() != AdSlot.AdStatus.READY) {
							controller.onProfileReady(slot, false);
							controller.onDownloadTraffic(item, contentLength, -1);
						}
					} else {
						// No cover, or saving the profile failed.
						controller.onDownloadTraffic(item, contentLength, -1);
					}
				} catch (Throwable t) {
					ErrorReporter.report(controller.getCallback(), t);
				} finally {
					// Unlike onFailure, the in-flight record is cleared here whatever slot it
					// names.
					synchronized (Prefetcher.this) {
						// Nothing is in progress any more.
						downloadingProfile = null;
						downloadingAsset = null;
					}
				}
			}
		});

		return download;
	}

	//prefetch ad on demands targeting the [placement]
	private void prefetchPlacement(String placementGroup, int cacheDays, String placement) throws IOException {
		// All inputs are read before the gates, so controller.getConfig() must be non-null even
		// after shutdown. The pass filters slots and units for this one group into a single queue
		// and drains it directly into the download manager.
		AdConfig adConfig = controller.getConfig();
		DownloadManager adDownloadManager = controller.getCacheManager();
		TaskRouter router = controller.getTaskRouter();
		AdFilter adFilter = adConfig.getAdFilter();
		List<AdSlot> adSlots = controller.getStore().getCurrentAdList();
		List<AdRepository.UnitConfig> unitConfigs = controller.getStore().getUnitConfigs();
		List<String> submittedTags = adConfig.getPlacementTags();
		//Sanity check
		if (shutDown) {
			AdLogger.warn("SDK shut down (dynamicPrefetch) ");
			return;
		}
		if (!serving || !assetReady || adDownloadManager == null || router == null || adFilter == null) {
			AdLogger.warn("Sanity checks (dynamicPrefetch) : serving[%s] assetReady[%s]", serving, assetReady);
			return;
		}
		// A disabled router, throttling or an empty blocked-type list each cancel the whole
		// download queue, not only this group's items.
		if (router.getMode() == TaskRouter.MODE_DISABLED) {
			adDownloadManager.cancelQueue();
			return;
		}

		int mode = controller.getSdkMode();
		boolean unlimited = adConfig.isUnlimited();
		if (!unlimited && CampaignUtils.isThrottled(mode, controller, adFilter)) {
			adDownloadManager.cancelQueue();
			return;
		}

		List<Asset.ContentType> mediaTypes = CampaignUtils.getBlockedTypes(adFilter, controller.getNetworkType());
		// A null or empty list counts as empty; unlimited mode bypasses both this check and the
		// throttle check above.
		if (!unlimited && (mediaTypes == null || mediaTypes.size() == 0)) {
			adDownloadManager.cancelQueue();
			return;
		}

		adDownloadManager.beginBatch();

		int deliveryMode = adConfig.getDeliveryMode();
		long currTime = adConfig.getClock().now();
		// Without an AdInfo for the group nothing is queued for it.
		AdInfo adInfo = adConfig.getAdInfoByGroup(placementGroup);
		if (null == adInfo) return;

		// Always false outside single mode, because resolveActiveGroups then returns null.
		boolean placementRequested = containsAny(placementGroup, resolveActiveGroups());
		AdFilter.Rule lastFilterRule = adFilter.getRule(placementGroup);
		// In stream mode, CPH slots skip the placement-group membership check below.
		boolean clientMode = adInfo.getStreamMode() == StreamMode.STREAM;


		PriorityQueue<PrefetchTask> priorityQueue = new PriorityQueue(5, new PrefetchTask.PriorityComparator());
		//Do not repeat
		SparseBooleanArray occupiedAssets = new SparseBooleanArray();
		Set<String> tags = new HashSet<>();
		for (String tag: submittedTags) {
			tags.add(tag);
		}
		// Ids of the ad slots already queued for download
		Set<String> currentQueue = adDownloadManager.getQueuedKeys();
		// downloadingProfile is read under the same lock the download callbacks use.
		synchronized (this) {
			if (downloadingProfile != null) {
				currentQueue.add(String.valueOf(downloadingProfile.getId()));
				if (downloadingProfile.getIndex() != -1) {
					occupiedAssets.put(downloadingProfile.getIndex(), true);
				}
			}
		}
		// Holds cap labels already claimed by drained tasks; a later task sharing any of them is
		// dropped.
		Set<String> disqualified = new HashSet<>();//skip asset if duplicated

		for (AdSlot adSlot : adSlots) {
			if (!adSlot.isValid()) {
				continue;
			}
			// In unlimited mode only the first valid slot is queued, without further filters; unit
			// configs are still scanned afterwards.
			if (unlimited) {
				priorityQueue.add(new PrefetchTask(adSlot));
				break;
			}
			BillingType adType = adSlot.getBillingType();
			if (adSlot.getStatus() == AdSlot.AdStatus.MARK_DELETED) {
				continue;
			}
			// A slot waiting for a creative is not queued, but its index still blocks the matching
			// unit from a profile request.
			if (adSlot.getStatus() == AdSlot.AdStatus.NEED_CREATIVE && adSlot.needsCreative()) {
				if (adSlot.getIndex() != -1) {
					occupiedAssets.put(adSlot.getIndex(), true);
				}
				continue;
			}
			//Assuming the date on mobile is correct
			if (adSlot.getStartTime() > currTime || adSlot.getEndTime() < currTime) {
				continue;
			}
			boolean shouldContinue = false;
			if (!clientMode || adType != BillingType.CPH) {
				// Ignore if PLACEMENT doesn't contain the specified group.
				String[] submittedGroups = adSlot.getPlacements();
				for (String group : submittedGroups) {
					if (group.equals(placementGroup)) {
						shouldContinue = true;
						break;
					}
				}
				if (!shouldContinue) {
					continue;
				}
			}

			// Other billing types stay queued even when READY; the drain loop then spends limit on
			// them without downloading.
			if (adType == BillingType.CPD || adType == BillingType.CPH) {
				if (adSlot.getStatus() == AdSlot.AdStatus.READY) {
					continue;
				}
			}
			long showInterval = assetCache.getShowInterval(placementGroup);
			// The index check comes after the show interval is read, so getShowInterval runs for
			// every slot that reaches this point.
			if (adSlot.getIndex() != -1) {
				showInterval = 0;//Indexed ad slots ignore the show interval.
			}
			//filter rule.
			if (AdDeliveryHelper.shouldFilter(adSlot, currTime, showInterval, deliveryMode, adConfig.getBlacklist(), controller.getStore().getCapManager(), controller.getNetworkType())) {
				continue;
			}
			// In mode 1 a slot is dropped when CampaignUtils.containsType matches it against
			// mediaTypes.
			if (mode == 1 && CampaignUtils.containsType(mediaTypes, adSlot)) {
				continue;
			}
			if (!AdDeliveryHelper.matchesTags(adSlot.getTagConfig(), tags)) // no permission/interest to show AD
			{ continue; }
			// The index is reserved only after every filter passed, so filtered slots do not block
			// their unit.
			if (adSlot.getIndex() != -1) {
				occupiedAssets.put(adSlot.getIndex(), true);
			}
			priorityQueue.add(new PrefetchTask(adSlot));
		}


		long now = adConfig.getClock().now();
		double exploreRatio = controller.getAppConfig().getExploreRatio();
		double minScore = adConfig.getMinScore();
		double smoothing = adConfig.getSmoothing();
		for (final AdRepository.UnitConfig unitConfig : unitConfigs) {
			if (occupiedAssets.get(unitConfig.unitId)) continue;
			// Strict comparison: a unit whose wakeUpTime equals currTime is still skipped.
			if (currTime <= unitConfig.wakeUpTime) continue;
			//Ignore if Ad Unit doesn't have permission to be shown
			if (!AdDeliveryHelper.matchesTags(unitConfig.tagConfig, tags)) continue;
			//Cap exceeded
			if (AdDeliveryHelper.isAnyLabelCapped(unitConfig.capLabels, now, controller.getStore().getCapManager())) continue;
			// Only consider already fetched or non expired profiles.
			if (!controller.getStore().hasPendingProfile(unitConfig) && controller.getStore().isWithinGuardTime(unitConfig)) continue;
			//Ignore if score is lower than given threshold
			if (computeScore(exploreRatio, unitConfig, smoothing) < minScore) continue;
			// In mode 1 a unit is dropped when its hasVideo value intersects mediaTypes.
			if (mode == 1 && ListUtils.intersects(unitConfig.hasVideo, mediaTypes)) continue;

			for (String placementItem : unitConfig.placementGroups) {
				if (placementItem.equals(placementGroup)) {
					// The smoothing value is stored as the task's score, which the comparator uses
					// as the smoothing term.
					priorityQueue.add(new PrefetchTask(unitConfig, smoothing));
					break;
				}
			}
		}

		//Retrieve the current call number for the placement
        int displayCount = adConfig.getPlacementLimit(placementGroup) + controller.getImpressionCount(placementGroup);

		// The limit is looked up by placement limit plus impression count; a null limit means
		// count 0 and no bonus.
		AdFilter.Limit limit = lastFilterRule.getLimit(displayCount);
		int prevLimit = limit == null ? 0 : limit.getCount();
		int priorityBonus = limit == null ? 0 : limit.getWeight();// priority is computed as weight
		// The count is at least 1 and at least cacheDays. Example: limit count 0 with cacheDays 3
		// gives 3; limit count 2 with cacheDays 0 gives 2.
		int limitCount = prevLimit == 0 ? 1 : prevLimit;
		limitCount = Math.max(limitCount, cacheDays);
		double assetRatio = controller.getAppConfig().getThreshold();
		PrefetchTask task = priorityQueue.poll();
		//"cacheDays" is zero unless the call comes from a preload action.
		while (limitCount > 0 && task != null) {
			// protect against shared assets
			if (!Collections.disjoint(disqualified, task.getAssetKeys())) {
				// A task whose cap labels overlap a claimed set is dropped without consuming any
				// limit.
				task = priorityQueue.poll();
				continue;
			}
			disqualified.addAll(task.getAssetKeys());
			if (task.profile != null) {
				AdSlot adSlot = task.profile;
				boolean hasContent = false;
				// A READY slot, or one already queued, still consumes one unit of limit below but
				// downloads nothing.
				if (adSlot.getStatus() != AdSlot.AdStatus.READY) {
					//Add Ad content to be downloaded if it hasn't been ready
					if (!currentQueue.contains(String.valueOf(adSlot.getId()))) {
						// Recorded in the tracker before any of its assets is enqueued.
						tracker.getRecords().add(controller.getContext(), adSlot);
						// Every asset of this slot shares one DownloadTask carrying the requested
						// flag, bonus, priority and provider id.
						DownloadManager.DownloadTask downloadTask = new DownloadManager.DownloadTask(placementRequested, priorityBonus, task.getPriority(), task.getType(), adSlot.getProviderId(), 0);
						for (Map.Entry<AssetType, Asset> entry: adSlot.getAssets().entrySet()) {
							Asset asset = entry.getValue();
							if (!asset.needsDownload()) continue;
							//Don't download the asset if it is already in the cached folder
							if (ListUtils.assetState(controller.getContext(), asset) == ListUtils.STATE_CACHED) {
								continue;
							}
							DownloadItem download = createDownload(adSlot, asset);
							if (null != download) {
								download.setTask(downloadTask);
								// Enqueued immediately, unlike predictivePrefetch, which batches
								// everything and enqueues it at the end.
								adDownloadManager.enqueue(download);
								hasContent = true;
							}
						}
						//Ad metadata is saved even assets are ready.
						if (!hasContent) {
							// With nothing to download the slot is saved and reported ready at
							// once; a failed save marks it invalid, so onProfileReady is skipped.
							if (!saveProfile(adSlot)) {
								adSlot.setValid(false);
								AdLogger.warn("Post processing error");
							}
							if (adSlot.isValid()) {
								controller.onProfileReady(adSlot, true);
							}
						} else {
							AdLogger.warn("Add dynamic downloader enqueue [%s][%d][%s]", placementGroup,adSlot.getUnitId(), adSlot.getId());
						}
					}
				}
				// Each slot task consumes exactly one unit of limit.
				limitCount--;
				task = priorityQueue.poll();
				continue;
			}
			// A run of consecutive unit tasks is treated as one group that consumes a single unit
			// of limit.
			double weight = 0;

			// Tracking threshold not met. Let's fetch ad units until threshold is met.
			do {
				AdRepository.UnitConfig unitConfig = task.unit;
				// Scores combine like independent chances: 1 - (1 - s1)(1 - s2)... Example: scores
				// 0.3 then 0.5 give 0.3, then 0.3 + 0.7 * 0.5 = 0.65, and the run stops once this
				// reaches the threshold.
				weight = weight + (1 - weight) * computeScore(exploreRatio, unitConfig, smoothing);
				// Each unit is requested at most once per pass, and not at all if a slot already
				// reserved its id.
				if (!occupiedAssets.get(unitConfig.unitId)) {
					occupiedAssets.put(unitConfig.unitId, true);
					// A unit with a pending profile is marked occupied but not requested again.
					if (!controller.getStore().hasPendingProfile(unitConfig)) {
						JSONObject extra = new JSONObject();
						try {
							extra.put("placement", placement);
							extra.put("placement_group", placementGroup);
						} catch (JSONException e) {
							AdLogger.error(e);
						}
						// The callbacks only log; readiness comes through the store and download
						// paths.
						controller.getStore().requestProfile(task.unit, new AdRepository.ProfileCallback() {
							@Override
							public void onProfileUpdated(AdSlot adSlot) {
								AdLogger.warn("Success to fetch ad unit provider id[%d], unit id[%d]", unitConfig.providerId, unitConfig.unitId);
							}

							@Override
							public void onLoadFinished() {
								AdLogger.warn("Fail to fetch ad unit");
							}
						}, extra);
					}
				}

				// When the run ends on a slot task or on the threshold, the task just polled is
				// carried into the outer loop rather than lost.
				task = priorityQueue.poll();
			} while (weight < assetRatio && task != null && task.profile == null);

			limitCount--;
		}

	}

	/**
	 * Returns true only after the video cover was generated within the configured timeout and the
	 * slot's payload was inserted into the store database under its key.
	 */
	private boolean saveProfile(AdSlot slot) throws IOException {
		if (AdDeliveryHelper.generateVideoCover(controller.getContext(), slot,
				controller.getAppConfig().getCoverSettings().getCoverTimeout())) {
			controller.getStore().database.insert(slot.getKey(), slot.getPayload()
					.toString());
			return true;
		}
		return false;
	}

	/**
	 * Null-safe exact string match; a null key or array gives false.
	 */
	private boolean containsAny(String key, String[] containers) {
		if (key == null || containers == null) return false;

		for (String container : containers) {
			if (container.equals(key)) return true;
		}

		return false;
	}

	/**
	 * Returns null outside single mode, which makes every containsAny check false.
	 */
	private String[] resolveActiveGroups() {
		if (!controller.isSingleMode()) return null;

		return controller.getActiveGroups();
	}

	//predictive download for each placement group
	private void predictivePrefetch() throws IOException {
		// Same gates as prefetchPlacement, but slots and units are spread over one queue per
		// placement group. Downloads from all groups are collected into one queue and enqueued
		// together at the end.
		AdConfig adConfig = controller.getConfig();
		DownloadManager adDownloadManager = controller.getCacheManager();
		TaskRouter router = controller.getTaskRouter();
		AdFilter adFilter = adConfig.getAdFilter();
		List<AdSlot> adSlots = controller.getStore().getCurrentAdList();
		List<AdRepository.UnitConfig> unitConfigs = controller.getStore().getUnitConfigs();
		List<String> submittedTags = adConfig.getPlacementTags();
		//Sanity check
		if (shutDown) {
			AdLogger.warn("SDK shut down (predictivePrefetch)");
			return;
		}
		if (!serving || !assetReady || adDownloadManager == null || router == null || adFilter == null) {
			AdLogger.warn("Sanity checks (predictivePrefetch) : serving[%s] assetReady[%s]", serving, assetReady);
			return;
		}

		if (router.getMode() == TaskRouter.MODE_DISABLED) {
			adDownloadManager.cancelQueue();
			return;
		}

		int mode = controller.getSdkMode();
		boolean unlimited = adConfig.isUnlimited();

		if (!unlimited && CampaignUtils.isThrottled(mode, controller, adFilter)) {
			adDownloadManager.cancelQueue();
			return;
		}

		List<Asset.ContentType> mediaTypes = CampaignUtils.getBlockedTypes(adFilter, controller.getNetworkType());
		if(!unlimited && (mediaTypes == null || mediaTypes.size() == 0)) {
			adDownloadManager.cancelQueue();
			return;
		}
		adDownloadManager.beginBatch();

		int deliveryMode = adConfig.getDeliveryMode();
		long currTime = adConfig.getClock().now();
		// Slots starting within the filter window are included. Example: currTime 1000 and window
		// 600 accept slots starting by 1600 and ending at or after 1000.
		long nextTimeBlock = currTime + adFilter.getWindow();

		// Queues are created lazily per group; a group appears only if some slot or unit landed in
		// it.
		HashMap<String, PriorityQueue<PrefetchTask>> priorityQueues = new HashMap<String, PriorityQueue<PrefetchTask>>();
		//Here to use a dictionary is to avoid duplicated requests,otherwise we could just use a array.
		SparseBooleanArray occupiedAssets = new SparseBooleanArray();

		Set<String> tags = new HashSet<>();
		for (String tag: submittedTags) {
			tags.add(tag);
		}

		Set<String> currentQueue = adDownloadManager.getQueuedKeys();
		synchronized (this) {
			if (downloadingProfile != null) {
				currentQueue.add(String.valueOf(downloadingProfile.getId()));
				if (downloadingProfile.getIndex() != -1) {
					occupiedAssets.put(downloadingProfile.getIndex(), true);
				}
			}
		}
		String[] serverRequest = resolveActiveGroups();

		Set<String> disqualified = new HashSet<>(); //skip asset if duplicated
		for (AdSlot adSlot : adSlots) {
			if (!adSlot.isValid()) {
				continue;
			}

			//in unlimited mode only the first valid ad slot is queued, under its first placement group
			if (unlimited) {
				String[] placements = adSlot.getPlacements();
				// A slot with no placements queues nothing, but the loop still stops here.
				if (0 < placements.length) {
					String placementGroup = placements[0];
					priorityQueues.put(placementGroup, new PriorityQueue(1, new PrefetchTask.PriorityComparator()));
					priorityQueues.get(placementGroup).add(new PrefetchTask(adSlot));
				}

				break;
			} else {
				if (adSlot.getStatus() == AdSlot.AdStatus.MARK_DELETED) {
					continue;
				}
				if (adSlot.getStatus() == AdSlot.AdStatus.NEED_CREATIVE && adSlot.needsCreative()) {
					if(adSlot.getIndex() != -1) {
						occupiedAssets.put(adSlot.getIndex(), true);
					}
					continue;
				}
				if (adSlot.getStartTime() <= nextTimeBlock && adSlot.getEndTime() >= currTime) {
					if (mode == 1 && CampaignUtils.containsType(mediaTypes, adSlot)) {
						continue;
					}
					if (!AdDeliveryHelper.matchesTags(adSlot.getTagConfig(), tags)) // no priviledge to show AD
					{ continue; }

					if (adSlot.getIndex() != -1) {
						occupiedAssets.put(adSlot.getIndex(), true);
					}
					// A slot may enter several group queues; the show interval and shouldFilter
					// are evaluated separately per group.
					for (String placementGroup: adSlot.getPlacements()) {
						long showInterval = assetCache.getShowInterval(placementGroup);
						if (adSlot.getIndex() != -1) {
							showInterval = 0;//Indexed ad slots ignore the show interval.
						}
						if (AdDeliveryHelper.shouldFilter(adSlot, currTime, showInterval, deliveryMode, adConfig.getBlacklist(), controller.getStore().getCapManager(), controller.getNetworkType())) {
							continue;
						}

						if (!priorityQueues.containsKey(placementGroup)) {
							priorityQueues.put(placementGroup, new PriorityQueue(5, new PrefetchTask.PriorityComparator()));
						}
						// Because disqualified is shared across groups, a slot drained in one
						// group has its labels claimed, and its copies in later groups are
						// dropped.
						priorityQueues.get(placementGroup).add(new PrefetchTask(adSlot));
					}
				}
			}
		}

		long now = adConfig.getClock().now();
		double exploreRatio = controller.getAppConfig().getExploreRatio();
		double minScore = adConfig.getMinScore();
		double smoothing = adConfig.getSmoothing();
		for (final AdRepository.UnitConfig unitConfig : unitConfigs) {
			if (occupiedAssets.get(unitConfig.unitId)) continue;
			if (currTime <= unitConfig.wakeUpTime) continue;
			//Ignore if Ad Unit doesn't have permission to be shown
			if (!AdDeliveryHelper.matchesTags(unitConfig.tagConfig, tags)) continue;
			//Cap exceeded
			if (AdDeliveryHelper.isAnyLabelCapped(unitConfig.capLabels, now, controller.getStore().getCapManager())) continue;
			// Only consider already fetched or non expired profiles.
			if (!controller.getStore().hasPendingProfile(unitConfig) && controller.getStore().isWithinGuardTime(unitConfig)) continue;
			//Ignore if score is lower than given threshold
			if (computeScore(exploreRatio, unitConfig, smoothing) < minScore) continue;
			if (mode == 1 && ListUtils.intersects(unitConfig.hasVideo, mediaTypes)) continue;

			// Unlike prefetchPlacement, a unit is added to the queue of every group it lists.
			for (String placementGroup : unitConfig.placementGroups) {
				if (!priorityQueues.containsKey(placementGroup)) {
					priorityQueues.put(placementGroup, new PriorityQueue(5, new PrefetchTask.PriorityComparator()));
				}
				priorityQueues.get(placementGroup).add(new PrefetchTask(unitConfig, smoothing));
			}
		}

		// try to add the placement groups of the server request into the FRONT of this list.
		List<String> placementGroups = new ArrayList<String>();
		for (String placementGroup : priorityQueues.keySet()) {
			if (containsAny(placementGroup, serverRequest)) {
				// Requested groups move to the front, each insert at index 0 reversing their
				// HashMap order; the other groups keep HashMap order.
				placementGroups.add(0, placementGroup);
			} else {
				placementGroups.add(placementGroup);
			}
		}


		// Sorted by DownloadItem.PriorityComparator before being handed over in one enqueueAll
		// call.
		PriorityQueue<DownloadItem> realQueue = new PriorityQueue(10, new DownloadItem.PriorityComparator());
		for (String placementGroup : placementGroups) {
			// Used as the offset for the limit lookup, with the impression count added.
			int cacheDays = adConfig.getPlacementLimit(placementGroup);

			// Retrieve the current call number for the placement
			int callNumber = controller.getImpressionCount(placementGroup);
			boolean placementRequested = containsAny(placementGroup, serverRequest);
			AdFilter.Rule filterRule = adFilter.getRule(placementGroup);
			AdFilter.Limit limit = filterRule.getLimit(cacheDays + callNumber);


			int prev = limit == null ? 0 : limit.getCount();
			int priorityBonus = limit == null ? 0 : limit.getWeight(); // priority is computed as weight
			// There is no minimum of 1 here: a group whose limit count is 0 is skipped unless
			// unlimited mode is on or the group was requested.
			int limitCount = prev;

			if (unlimited || (placementRequested && limitCount == 0)) {
				limitCount = 1;
			}

			double assetRatio = controller.getAppConfig().getThreshold();
			PriorityQueue<PrefetchTask> pqueue = priorityQueues.get(placementGroup);
			PrefetchTask task = pqueue.poll();
			while (limitCount > 0 && task != null) {
				// protect against shared assets
				if (!Collections.disjoint(disqualified, task.getAssetKeys())) {
					task = pqueue.poll();
					continue;
				}
				disqualified.addAll(task.getAssetKeys());
				if (task.profile != null) {
					AdSlot adSlot = task.profile;
					boolean hasContent = false;
					if (adSlot.getStatus() != AdSlot.AdStatus.READY) {
						//Add Ad content to be download if it hasn't been ready
						if (!currentQueue.contains(String.valueOf(adSlot.getId()))) {
							tracker.getRecords().add(controller.getContext(), adSlot);
							DownloadManager.DownloadTask downloadTask = new DownloadManager.DownloadTask(placementRequested, priorityBonus, task.getPriority(), task.getType(), adSlot.getProviderId(), 0);

							for (Map.Entry<AssetType, Asset> entry: adSlot.getAssets().entrySet()) {
								Asset asset = entry.getValue();
								if (!asset.needsDownload()) continue;
								//Ignore if the file is already in the cached folder.
								if (ListUtils.assetState(controller.getContext(), asset) == ListUtils.STATE_CACHED) {
									continue;
								}
								DownloadItem download = createDownload(adSlot, asset);
								if (null != download) {
									download.setTask(downloadTask);
									// Collected instead of enqueued, so the manager receives all
									// groups' downloads at once.
									realQueue.add(download);
									hasContent = true;
								}
							}
							if (!hasContent) {
								if (!saveProfile(adSlot)) {
									adSlot.setValid(false);
									AdLogger.warn("Post processing error");
								}
								if (adSlot.isValid()) {
									controller.onProfileReady(adSlot, true);
								}
							} else {
								AdLogger.warn("Add profile [%s] to downloader enqueue for group [%s]", String.valueOf(adSlot.getUnitId()), placementGroup);
							}
						}
					}
					limitCount--;
					task = pqueue.poll();
					continue;
				}

				// Tracking threshold not met. Let's fetch ad units until threshold is met.
				double weight = 0;
				do {
					final AdRepository.UnitConfig unitConfig = task.unit;
					weight = weight + (1 - weight) * computeScore(exploreRatio, unitConfig, smoothing);
					if (!occupiedAssets.get(unitConfig.unitId)) {
						occupiedAssets.put(unitConfig.unitId, true);
						if (!controller.getStore().hasPendingProfile(unitConfig)) {
							JSONObject extra = new JSONObject();
							try {
								// Only the group is sent; there is no single placement in this
								// pass.
								extra.put("placement_group", placementGroup);
							} catch (JSONException e) {
								AdLogger.error(e);
							}
							controller.getStore().requestProfile(task.unit, new AdRepository.ProfileCallback() {
                                @Override
                                public void onProfileUpdated(AdSlot adSlot) {
                                    AdLogger.warn("Success to fetch ad unit provider id[%d], unit id[%d]", unitConfig.providerId, unitConfig.unitId);
                                }

                                @Override
                                public void onLoadFinished() {
                                    AdLogger.warn("Fail to fetch ad unit");
                                }
                            }, extra);
						}
					}

					// As in prefetchPlacement, a polled slot task ending the run is kept for the
					// next outer iteration.
					task = pqueue.poll();
				} while (weight < assetRatio && task != null && task.profile == null);

				limitCount--;
			}
		}
		//enqueue all collected downloads at once
		adDownloadManager.enqueueAll(realQueue);
	}



	/**
	 * With no config or settings the previous serving and assetCache values remain.
	 */
	public void reload() {
		AdConfig config = controller.getConfig();
		if (config != null && config.getSettings() != null) {
			serving = config.getSettings().isServing();
			assetCache = config.getSettings().getAssetCache();
		}
	}

	/**
	 * Passes cacheDays 0, so the drain count is the limit count, with a minimum of 1.
	 */
	public synchronized void requestFlyingAd(String placementGroup, String placement) throws IOException {
		prefetchPlacement(placementGroup, 0, placement);
	}

	/**
	 * The three lists are parallel by index; cacheDays and placements must have at least as many
	 * entries as placementGroups.
	 */
	public synchronized void preload(List<String> placementGroups, List<Integer> cacheDays, List<String> placements) throws IOException {
		DownloadManager cacheManager = controller.getCacheManager();

		//Sanity check
		if(shutDown) {
			AdLogger.warn("SDK shut down (preLoad)");
			return;
		}
		if (!serving || !assetReady || cacheManager == null) {
			AdLogger.warn("Sanity checks (preLoad) : serving[%s] assetReady[%s]", serving, assetReady);
			return;
		}

		for (int i = 0; i < placementGroups.size(); i++) {
			prefetchPlacement(placementGroups.get(i), cacheDays.get(i), placements.get(i));
		}
	}


	/**
	 * Not synchronized; a prefetch pass already past its gate is unaffected.
	 */
	public void setAssetReady(boolean isReady) {
		assetReady = isReady;
	}

	/**
	 * Cancels the in-flight asset before notifying the controller of the network change.
	 */
	public synchronized void updateDownloadStrategy() {
		if (downloadingAsset != null) downloadingAsset.cancel();
		controller.notifyNetworkChange();
	}

	/**
	 * A disabled filter resets the queue and runs the predictive pass; pending preload groups are
	 * then fetched one by one.
	 */
	public synchronized void schedule() throws IOException {
		AdConfig adConfig = controller.getConfig();
		DownloadManager cacheManager = controller.getCacheManager();
		AdFilter adFilter = adConfig.getAdFilter();

		if(shutDown) {
			AdLogger.warn("SDK shut down (rescheduler)");
			return;
		}
		if (!serving || !assetReady || cacheManager == null || adFilter == null) {
			AdLogger.warn("Sanity checks (rescheduler) : serving[%s] assetReady[%s]", serving, assetReady);
			return;
		}

		boolean realTime = false;
		if (!adFilter.isEnabled()) {
			cacheManager.resetQueue();
			realTime = true;
			predictivePrefetch();
		}

		// Add the not handled pending preload requests if any
		Map<String, PreloadManager.PreloadGroup> pendingGroups = controller.getPreloadGroups();

		if (pendingGroups == null) {
			return;
		}

		List<String> placementGroups = new ArrayList<String>();
		List<Integer> cacheDaysAry  = new ArrayList<Integer>();
		List<String> placementsAry  = new ArrayList<String>();
		for (String placementGroup : pendingGroups.keySet()) {
			PreloadManager.PreloadGroup pendingGroup = pendingGroups.get(placementGroup);
			if (pendingGroup != null && pendingGroup.requests.size() > 0) {
				placementGroups.add(placementGroup);
				int prevCacheDays = 0;
				String preloadPlacement = "";
				// Starts at Long.MAX_VALUE so the first request always sets the placement; ties
				// keep the earlier request.
				long prevExpiration = Long.MAX_VALUE;
				for (PreloadManager.PendingRequest request: pendingGroup.requests) {
					// Takes the largest cacheDays and the placement of the earliest-expiring
					// request. Example: (2, expires 500, "a") and (5, expires 300, "b") give 5 and
					// "b".
					if (prevCacheDays < request.cacheDays) prevCacheDays = request.cacheDays;
					if (request.expiresAt < prevExpiration) {
						prevExpiration = request.expiresAt;
						preloadPlacement = request.placement;
					}
				}
				cacheDaysAry.add(prevCacheDays);
				placementsAry.add(preloadPlacement);
			}
		}

		if (placementGroups.size() > 0) {
			// The queue is reset only if the predictive pass did not already reset it, so its
			// downloads are kept alongside these.
			if (!realTime) cacheManager.resetQueue();
			for (int i = 0; i < placementGroups.size(); i++) {
				prefetchPlacement(placementGroups.get(i), cacheDaysAry.get(i), placementsAry.get(i));
			}
		}


	}

	public synchronized void shutDown() {
		// Set first, so synchronized entry points that run after this return at their shutdown
		// check.
		shutDown = true;
		DownloadManager cacheManager = controller.getCacheManager();
		AdLogger.warn("SDK shut down : serving[%s] assetReady[%s] downloadingFile[%s] pendingTask[%s] downloadTask[%s]",
				serving, assetReady, downloadingAsset!=null, cacheManager!=null?cacheManager.getPendingCount():"-1", cacheManager!=null?cacheManager.getActiveCount():"-1");
		if(downloadingAsset != null) {
			downloadingAsset.cancel();
		}
		if (cacheManager != null) {
			cacheManager.resetQueue();
		}
	}

	/**
	 * Wraps either an ad slot or a unit config; each constructor sets only one of them.
	 */
	static class PrefetchTask {
		private AdRepository.UnitConfig unit = null;
		private AdSlot profile = null;
		/**
		 * For unit tasks this holds the smoothing value; slot tasks keep the default, which the
		 * comparator never reads.
		 */
		private double score = 1;

		public PrefetchTask(AdRepository.UnitConfig unitConfig, double score) {
			unit = unitConfig;
			this.score = score;
		}

		public PrefetchTask(AdSlot adSlot) {
			profile = adSlot;
		}

		static class PriorityComparator implements Comparator<PrefetchTask> {
			@Override
			public int compare(PrefetchTask task1, PrefetchTask task2) {
				return compareTasks(task1, task2);
			}

			/**
			 * Unit scores within 0.0001 count as equal; the tie then goes to higher weight, then
			 * fewer impressions, then lower unit id.
			 */
			public int compareTasks(PrefetchTask task1, PrefetchTask task2) {
				// Order: higher priority first, slots before units at equal priority. Units go
				// by weight * (smoothing + clicks) / (smoothing + impressions), highest first.
				// Slots go by higher provider id, then earlier start time, then higher unit id.
				if (task2.getPriority() != task1.getPriority()) return task2.getPriority() - task1.getPriority();
				// At equal priority a slot always sorts before a unit.
				if (task1.profile != null && task2.profile == null) return -1;
				if (task1.profile == null && task2.profile != null) return 1;
				if (task1.profile == null) {
					// Example: weight 2, smoothing 1, 3 clicks and 9 impressions give 2 * 4 / 10 =
					// 0.8.
					double score1 = task1.unit.weight * (task1.score + task1.unit.clickCount) / (task1.score + task1.unit.impressionCount);
					double score2 = task2.unit.weight * (task2.score + task2.unit.clickCount) / (task2.score + task2.unit.impressionCount);
					if (Math.abs(score1 - score2) < 0.0001) {
						if (Math.abs(task1.unit.weight - task2.unit.weight) > 0.0001) {
							return task1.unit.weight > task2.unit.weight ? -1 : 1;
						}
						if (task1.unit.impressionCount != task2.unit.impressionCount) {
							// Fewer impressions sorts first.
							return task1.unit.impressionCount > task2.unit.impressionCount ? 1 : -1;
						}
						return task1.unit.unitId - task2.unit.unitId;
					}
					return score2 > score1 ?  1 : -1;
				}
                if (task2.getProviderId() != task1.getProviderId()) return task2.getProviderId() - task1.getProviderId();
                // The earlier start time sorts first.
                if (task2.getTimestamp() != task1.getTimestamp()) return task2.getTimestamp() - task1.getTimestamp() > 0 ? -1 : 1;
                return task2.getUnitId() - task1.getUnitId();
			}
		}

		/**
		 * Always 0, passed into every DownloadTask.
		 */
		public int getType() {
            return 0;
		}

		public int getPriority() {
			if (profile != null) return profile.getPriority();
			// Unit tasks use their layer as priority, so they compete with slot priorities.
			return unit.layer;
		}

		public int getProviderId() {
			if (profile != null) return profile.getProviderId();
			// The unit's weight truncated to int.
			return (int) unit.weight;
		}

		public int getUnitId() {
			if (profile != null) return profile.getUnitId();
			return unit.unitId;
		}

		public long getTimestamp() {
			if (profile != null) return profile.getStartTime();
			return 0;
		}

		/**
		 * Cap labels serve as the keys for shared-asset disqualification.
		 */
		public Set<String> getAssetKeys() {
			return profile != null ? profile.getCapLabels().getLabels() : unit.capLabels.getLabels();
		}

	}



}
