/*
 * Static helpers that decide whether an ad slot may be delivered and that prepare a cover image
 * for video slots. canShow and shouldFilter each combine many small predicates into one boolean:
 * enabled state, impression and remaining-count limits, click rate, placement schedule, sampling,
 * time schedule, expiry, show interval, label frequency caps and blacklist. generateVideoCover
 * uses isCoverMissing to decide whether to grab a frame from the cached video file. It writes that
 * frame as a JPEG next to the video and updates the slot's asset objects and its JSON so both
 * describe the same cover. buildTagList and matchesTags compare the slot's tag lists with a set of
 * client tags.
 */
package com.ads.delivery;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.asset.AssetCollection;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ads.sdk.model.asset.VideoAsset;
import com.ad.stream.model.format.AdFormat;
import com.ad.stream.event.Sampler;
import com.ads.util.AdLogger;
import com.ads.util.FileStorage;
import com.ads.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

public class AdDeliveryHelper {
    /**
     * Returns null when the slot has no tag lists or no tags are given. Otherwise it returns a
     * bracketed, comma-separated list of the given tags that appear in at least one tag list, in
     * the set's iteration order. For example, tags {a, x} where only a is listed give "[a]"; if
     * none match the result is "[]".
     */
    public static String buildTagList(AdSlot slot, Set<String> tags) {
        AdSlot.TagConfig tagConfig = slot.getTagConfig();
        if (tagConfig.getTagLists().length == 0 || tags.size() <= 0) {
            return null;
        }
        AdSlot.TagConfig.TagList[] tagLists = tagConfig.getTagLists();

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (String tag : tags) {
            for (AdSlot.TagConfig.TagList tagList : tagLists) {
                if (tagList.indexOf(tag) != -1) {
                    sb.append(tag).append(",");
                    // Stop after the first list containing the tag, so a tag listed in several
                    // lists is appended only once.
                    break;
                }
            }
        }

        // A length of 1 means only "[" was written, so there is no trailing comma to trim.
        if (sb.length() > 1) {
            sb.setLength(sb.length() - 1);
        }

        return sb.append("]").toString();
    }

    /**
     * Builds "<last 5 digits of id>_<first 2 or 3 chars of image base name><suffix><.ext>". For
     * example, id 1234567 with base name "banner" and extension "png" gives "34567_bancover.png",
     * or "34567_bacoverp.png" as a poster. The base name must have at least prefixLen characters,
     * or substring throws.
     */
    public static String buildCoverFileName(AdSlot slot, boolean isPoster) {
        String suffix = isPoster ? "coverp" : "cover";
        int prefixLen = isPoster ? 2 : 3;
        String path = ((ImageAsset) slot.getAsset(AssetType.IMAGE1)).getUrl();
        String baseName = StringUtils.getBaseName(path);
        baseName = baseName.substring(0, prefixLen) + suffix;
        // An id of -1 means the slot has no id yet, so the request id is used instead.
        String slotId = String.valueOf(slot.getId() == -1 ? slot.getRequestId() : slot.getId());
        // Math.max keeps short ids whole; for example, "42" stays "42".
        slotId = slotId.substring(Math.max(0, slotId.length() - 5));
        String extension = StringUtils.getExtension(path);
        // An empty extension produces no trailing dot.
        extension = extension.equals("") ? "" : "." + extension;
        return String.format("%s_%s%s", slotId, baseName, extension);
    }

    public static void addCoverEntries(AdSlot slot, Map<String, Boolean> entries) {
        // Only panoramic formats get both the poster and the plain cover name; other formats leave
        // the map unchanged.
        if (AdFormat.isPanoramic(slot.getFormat())) {
            entries.put(buildCoverFileName(slot, true), true);
            entries.put(buildCoverFileName(slot, false), true);
        }
    }

    public static boolean isSamplingAllowed(int samplingValue, AdFormat format) {
        // Sampling applies only to VPAID formats; every other format passes.
        if (AdFormat.isVpaid(format)) {
            return Sampler.isAllowed(samplingValue);
        }
        return true;
    }

    /**
     * True only when a video asset exists and either there is no cover asset, or the cover is
     * local and its file under the storage root does not exist. Null assets, no video, or a remote
     * cover all give false.
     */
    public static boolean isCoverMissing(Context context, AssetCollection assets) {
        if (assets != null && assets.hasAsset(AssetType.VIDEO)){
            if (!assets.hasAsset(AssetType.COVER)) {
                AdLogger.warn("video no cover ");
                return true;
            }

            ImageAsset cover = (ImageAsset) assets.getAsset(AssetType.COVER);
            if (!cover.isRemote()) {
                String path = FileStorage.getInstance(context).getRootPath() + cover.getFileName();
                File fileCover = new File(path);
                AdLogger.warn("video has cover "+ path);
                if (null == fileCover || !fileCover.exists()) {
                    AdLogger.warn("video has cover but no file");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true when no cover was needed or a cover was made. Returns false after deleting an
     * unusable video, or when any Throwable is caught.
     */
    public static boolean generateVideoCover(Context context, AdSlot slot, long timePosMsec) throws IOException {
        boolean flag = false;
        FileOutputStream outputStream = null;
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;

        try {
            if (isCoverMissing(context, slot.getAssets())) {
                VideoAsset video = (VideoAsset) slot.getAsset(AssetType.VIDEO);
                String rootPath = FileStorage.getInstance(context).getRootPath();
                String videoPath = rootPath + video.getFileName();
                // Takes the text before the first dot, so "clip.v2.mp4" becomes "clip" and the
                // cover is written as "clip.jpg" in the storage root.
                String fileName = video.getFileName().split("\\.")[0];

                File file = new File(videoPath);
                if (file.exists()) {
                    // 1024 * 50 = 51200 bytes; anything smaller is deleted and treated as a failed
                    // download.
                    if (file.length() < 1024 * 50) {
                        file.delete();
                        AdLogger.warn("delete " + videoPath);
                        return flag;
                    }
                } else {
                    return flag;
                }

                mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(videoPath);
                String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                AdLogger.warn("get duration = " + duration);
                // Missing or zero duration means the file cannot be decoded, so it is deleted as
                // well.
                if (StringUtils.isEmpty(duration) || Long.parseLong(duration) == 0) {
                    file.delete();
                    AdLogger.warn("delete " + videoPath);
                    return flag;
                }

                // A negative position defaults to 100 ms. It is then scaled to microseconds, the
                // unit getFrameAtTime expects: 100 ms becomes 100000 µs. CLOSEST_SYNC returns the
                // nearest key frame rather than the exact time.
                timePosMsec = timePosMsec <= -1 ? 100 : timePosMsec;
                timePosMsec *= 1000;
                bitmap = mediaMetadataRetriever.getFrameAtTime(timePosMsec, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (bitmap == null) {
                    AdLogger.warn("can not retrieve bitmap " + videoPath);
                    file.delete();
                    return flag;
                }
                File outputFile = new File(rootPath, fileName + ".jpg");
                // An existing JPEG is kept as is, but the new bitmap's size is still used for the
                // JSON below.
                if (!outputFile.exists()) {
                    outputStream = new FileOutputStream(outputFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                }

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // getJSONObject throws if "assets" or "video" is absent; the catch below then
                // turns that into a false result.
                JSONObject assets = slot.getJson().getJSONObject("assets");
                // The video's stored size is corrected to the real frame size in both the asset
                // object and the JSON.
                if (width != video.getWidth() || height != video.getHeight()) {
                    video.setWidth(width);
                    video.setHeight(height);
                    JSONObject videoJson = assets.getJSONObject("video");
                    videoJson.put("width", width);
                    videoJson.put("height", height);
                }

                JSONObject coverJson = new JSONObject();
                coverJson.put("type", "IMAGE");
                coverJson.put("width", width);
                coverJson.put("height", height);
                coverJson.put("size", -1);
                coverJson.put("updated_time", 0L);
                coverJson.put("url", "file://" + outputFile.getAbsolutePath());
                assets.put("cover", coverJson);

                ImageAsset coverImage = ImageAsset.create(slot.getId(), "cover", coverJson);
                slot.setAsset(AssetType.COVER, coverImage);
            }
            // Also reached when no cover was missing, so "nothing to do" counts as success.
            flag = true;
        } catch (Throwable ex) {
            AdLogger.error(ex);
        } finally {
            // Runs on every exit, including the early returns, so the stream, bitmap and retriever
            // are always released.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                AdLogger.error(ex);
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }

        return flag;
    }

    /**
     * With no tag lists there is no targeting, so this returns true. Otherwise at least one list
     * must have all of its tags in clientTags. For example, lists [a,b] and [c] match client {c}
     * but not client {a}. An empty list matches any client set.
     */
    public static boolean matchesTags(AdSlot.TagConfig config, Set<String> clientTags) {
        if (config.getTagLists().length == 0) {
            return true;
        }

        boolean matched;

        for (AdSlot.TagConfig.TagList tagList : config.getTagLists()) {
            matched = true;

            for (String adTag : tagList) {
                if (!clientTags.contains(adTag)) {
                    matched = false;
                    break;
                }
            }

            if (matched) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null schedule never matches. A non-null include set acts as an allow list and wins.
     * Otherwise a non-null exclude set acts as a deny list, and with neither set every value
     * passes; for example, include {1,2} rejects 3.
     */
    public static boolean isValueInSchedule(AdSlot.Schedule schedule, int val) {
        if (schedule == null) {
            return false;
        }

        Set<Integer> include = schedule.getIncludedValues();
        Set<Integer> exclude = schedule.getExcludedValues();

        if (include != null) {
            return include.contains(val);
        } else {
            return exclude != null ? !exclude.contains(val) : true;
        }
    }

    /**
     * Derives a day of week (Sunday = 0) and an hour, then checks them against the schedule's grid
     * and the [start, end) time range.
     */
    public static boolean isInSchedule(AdSlot.Schedule schedule, long now) {
        if (schedule == null) {
            return false;
        }

        int hour;
        int dayOfWeek;

        if (!schedule.isHourly()) {//isHourly true，直接取本机时间，否则通过offset计算目标地点时间
            float offset = schedule.getTimezoneOffset();

            //保存时全球标准时间
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.setTimeInMillis(now);
            //一周的第几天，周日为一周的开头（即0）
            dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
            hour = c.get(Calendar.HOUR_OF_DAY);
            // Minutes are kept as a fraction so that fractional offsets such as 5.5 hours shift
            // the time correctly.
            float minute = c.get(Calendar.MINUTE);
            float h = hour + minute / 60f;
            h += offset; //加上偏移
            //为负数时，提前一天24-h
            if (h < 0) {
                dayOfWeek--;
                h += 24;
            } else if (h >= 24) {
                dayOfWeek++;
                h -= 24;
            }
            //一周环状
            if (dayOfWeek < 0) {
                dayOfWeek += 7;
            } else if (dayOfWeek > 6) {
                dayOfWeek -= 7;
            }

            // h is in [0, 24) here, so the cast acts as floor.
            hour = (int) h; //取整小时
        } else {
            // The deprecated Date getters use the device's default time zone; getDay also counts
            // Sunday as 0, matching the branch above.
            Date date = new Date(now);
            float b = date.getHours();
            hour = (int) b;
            dayOfWeek = date.getDay();

        }

        return schedule.matches(dayOfWeek, hour) && schedule.getStartTime() <= now && schedule.getEndTime() > now;
    }

    /**
     * True as soon as any label is capped; an empty label set is never capped.
     */
    public static boolean isAnyLabelCapped(AdSlot.CapLabels capLabels, long now, FrequencyCapManager capManager) {
        for (String label : capLabels.getLabels()) {
            if (capManager.isLabelCapped(label, now)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isDeliverableType(AdSlot slot) {
        return AdFormat.isVpaid(slot.getFormat());
    }

    public static boolean isPlacementAllowed(AdSlot slot, int plValue) {
        // An inactive slot is never allowed; otherwise the placement value is checked against the
        // schedule's include/exclude sets.
        return !isActive(slot) ? false : isValueInSchedule(slot.getSchedule(), plValue);
    }

    public static boolean canShow(AdSlot slot, int plValue, int samplingValue) {

        // All conditions must hold; && short-circuits, so once one fails the later checks,
        // including sampling, are not evaluated.
        return isActive(slot)
                && slot.getStatus() == AdSlot.AdStatus.READY
                && slot.isEnabled()
                && !isMaxShown(slot)
                && hasRemainingCount(slot)
                && !isBelowRate(slot)
                && isPlacementAllowed(slot, plValue)
                && isSamplingAllowed(samplingValue, slot.getFormat());

    }

    public static boolean isScheduled(AdSlot slot, long now) {
        return !isActive(slot) ? false : isInSchedule(slot.getSchedule(), now);
    }

    /**
     * Example: last shown at 1000, now 4000, interval 5000 gives 3000 < 5000, so the slot is still
     * inside the interval.
     */
    private static boolean isWithinInterval(AdSlot slot, long now, long interval) {
        return now - slot.getLastShown() < interval;
    }

    public static boolean shouldFilter(AdSlot slot, long now, long showInterval
            , int plValue, List<String> blacklist, FrequencyCapManager capManager, int samplingValue) {
        // Same as the full overload with the show-interval check switched on.
        return shouldFilter(slot, now, showInterval, plValue, true, blacklist, capManager, samplingValue);
    }

    /**
     * Unlike canShow, this also checks the schedule, expiry, the show interval, label caps and the
     * blacklist. It does not check READY status. isBelowRate reads getCapLabels before isAnyLabelCapped does.
     */
    public static boolean shouldFilter(AdSlot slot, long now, long showInterval
            , int plValue, boolean withInterval, List<String> blacklist, FrequencyCapManager capManager, int samplingValue) {
        // True means the slot must be dropped; any single condition is enough.
        return !slot.isEnabled()
                || !isScheduled(slot, now)
                || isExpired(slot, now)
                || (withInterval && isWithinInterval(slot, now, showInterval))
                || isMaxShown(slot)
                || !hasRemainingCount(slot)
                || isBelowRate(slot)
                || isAnyLabelCapped(slot.getCapLabels(), now, capManager)
                || !isPlacementAllowed(slot, plValue)
                || isBlacklisted(slot, blacklist)
                || !isSamplingAllowed(samplingValue, slot.getFormat());
    }

    public static boolean isBlacklisted(AdSlot slot, List<String> blacklist) {
        // An inactive slot counts as blacklisted; a slot with an empty label is never blacklisted.
        return !isActive(slot) ?
                true :
                StringUtils.isEmpty(slot.getLabel())
                        ? false :
                        blacklist.contains(slot.getLabel());

    }

    private static boolean isActive(AdSlot slot) {
        return slot == null ?
                false :
                slot.isEnabled();
    }

    private static boolean isExpired(AdSlot slot, long now) {
        // An expire time of -1 means the slot never expires; expiry starts strictly after that
        // instant.
        if (slot.getSchedule() != null && slot.getSchedule().getExpireTime() != -1 && now > slot.getSchedule().getExpireTime()) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isMaxShown(AdSlot slot) {
        // -1 means unlimited; for example, max 3 with 3 impressions counts as maxed out.
        int max = slot.getMaxImpressions();
        return max != -1 && slot.getImpressionCount() >= max;
    }

    private static boolean hasRemainingCount(AdSlot slot) {
        // -1 means unlimited; otherwise at least one must remain.
        if (slot.getRemainingCount() == -1) {
            return true;
        } else {
            return slot.getRemainingCount() > 0;
        }
    }

    private static boolean isBelowRate(AdSlot slot) {
        int clicks = slot.getClickCount();
        double cap = slot.getCapLabels().getMinClickRate();
        // Adding 1 to both counts keeps a new slot at rate 1.0 instead of dividing by zero. For
        // example, 0 clicks over 9 impressions gives 0.1, which is filtered if the minimum rate is
        // 0.2.
        double rate = (double) (clicks + 1) / (double) (slot.getImpressionCount() + 1);
        return rate < cap;
    }
}
