/*
 * Persists tracking requests as small files and sends them in the background, retrying until they
 * succeed or run out of attempts. track applies payload overrides, writeRecords expands macros and
 * writes one file per request, and flushPending lists the files in name order and hands each to
 * the executor. Each file holds GET<tab>url or POST<tab>url<tab>json; the context lock guards
 * listing and writing, and the shared cache of absolute paths stops two tasks from sending the
 * same file at once. Files left behind, such as when offline or interrupted, are retried by a
 * later flush.
 */
package com.ad.stream.tracking;

import com.ads.macros.MacroValues;
import com.ads.sdk.config.AdConfig;
import com.ads.util.AdLogger;
import com.ad.stream.util.FileUtils;
import com.ads.util.HttpRequestSender;
import com.ads.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方链接监测工具类
 */
public class TrackingHelper {
    /**
     * Compiled on first use; matches a name of upper-case letters, digits and underscores wrapped
     * in %% or __ on each side, and the two wrappers need not match, e.g. %%AID__.
     */
    private static Pattern macroPattern = null;

    /**
     * Numbers the records written, so that two written within one millisecond get different names.
     */
    private static int recordCount = 0;

    /**
     * 宏替换
     * @param url 原URL地址
     * @param config 广告请求参数
     * @param payload 宏值
     */
    public static String replaceMacros(String url, AdConfig config, TrackingPayload payload) {
        if (macroPattern == null) {
            macroPattern = Pattern.compile("(%%|__)[A-Z0-9_]+(%%|__)");
        }
        Matcher m = macroPattern.matcher(url);
        StringBuffer sb = new StringBuffer();

        // Global macro values from the config serve as the fallback after the payload.
        MacroValues macros = config.getMacroValues();

        while (m.find()) {
            // key without prefix and suffix
            String key = m.group();
            // Strips the two-character wrapper on each side, e.g. %%TS%% gives TS.
            key = key.substring(2, key.length() - 2);

            // Payload values win over the global macros; quoteReplacement keeps a $ or backslash
            // in a value from being read as a group reference.
            if (payload != null && payload.hasKey(key)) {
                // found from payload
                m.appendReplacement(sb, Matcher.quoteReplacement(payload.getString(key)));
            } else if (macros.has(key)) {
                // found from global macros
                m.appendReplacement(sb, Matcher.quoteReplacement(macros.getValue(key)));
            } else {
                // key not found: need encode for %%/__ cases
                String encodedKey = m.group();
                // An unknown macro stays in the URL but URL-encoded, so %%FOO%% becomes
                // %25%25FOO%25%25 while __FOO__ is unchanged; if encoding throws, the raw text is
                // kept.
                try {
                    encodedKey = URLEncoder.encode(encodedKey, "utf-8");
                } catch (Exception e) {
                    AdLogger.error(e);
                }
                m.appendReplacement(sb, encodedKey);
            }
        }

        // appendTail copies the text after the last macro; without it the URL would be cut off
        // after its final macro.
        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * flush所有监测URL
     * @param context 监测上下文信息
     */
    public static void flushPending(final TrackingContext context) {
        // Nothing is listed or sent while tracking is disabled; the records stay on disk for a
        // later flush.
        if (context == null || !context.isEnabled()) {
            return;
        }

        // One sender, built with the context's headers, is shared by every per-file task of this
        // flush.
        final HttpRequestSender sender = new HttpRequestSender(AdConfig.debug, context.getHeaders());
        final ConcurrentHashMap<String, Boolean> cache = context.getCache();
        final Object lock = context.getLock();

        // Listing runs off the caller's thread, and each file then gets its own task on the same
        // executor, so files may be sent in parallel and finish out of order.
        context.getExecutor().submit(new Runnable() {
            public void run() {
                try {
                    List<File> allFiles = listPendingFiles(context.getTrackingDir(), lock, context.getPrefix());
                    if (allFiles != null) {
                        for (final File file : allFiles) {
                            context.getExecutor().submit(new Runnable() {
                                private File target = file;

                                @Override
                                public void run() {
                                    // Under the lock a task claims its file by putting its path in
                                    // the cache; a file already claimed by another task, or
                                    // already deleted, is skipped.
                                    synchronized (lock) {
                                        try {
                                            if (cache.containsKey(this.target.getAbsolutePath())) {
                                                // Returning here, before the try below, skips its
                                                // finally, so a task never removes a claim held by
                                                // another task.
                                                return;
                                            }

                                            if (!this.target.exists()) {
                                                return;
                                            }

                                            cache.put(this.target.getAbsolutePath(), true);
                                        } catch (Exception e) {
                                            AdLogger.error(e);
                                        }
                                    }

                                    try {
                                        // try to load tracking target
                                        String record = FileUtils.readText(this.target.getAbsolutePath(), "", "UTF-8");
                                        // Fields are split on tabs: one field is a URL sent by
                                        // GET, two are method and URL, three add a JSON body; e.g.
                                        // POST<tab>u<tab>{"a":1} gives POST, u and that object.
                                        String[] segments = record.split("\t");

                                        String trackMethod = "GET";
                                        String trackUrl = segments[0];
                                        JSONObject trackPayload = null;

                                        if (segments.length > 1) {
                                            trackMethod = segments[0];
                                            trackUrl = segments[1];

                                            if (segments.length > 2) {
                                                trackPayload = new JSONObject(segments[2]);
                                            }
                                        }

                                        // try to send third-party tracking
                                        sender.setReadTimeout(context.getRetryDelay());
                                        // getRetryDelay sets the read timeout, while the pause
                                        // between attempts is a fixed 5000 ms.
                                        int attemptsLeft = context.getRetryCount();
                                        // Pre-decrement gives exactly getRetryCount attempts: with
                                        // a count of 3, attemptsLeft is 2, 1, 0 inside the loop; a
                                        // count of 0 or less sends nothing and leaves the file in
                                        // place.
                                        while (--attemptsLeft >= 0) {
                                            // Going offline between attempts stops without
                                            // deleting, so the record is kept for a later flush.
                                            if (!context.isEnabled()) {
                                                break;
                                            }
                                            if (sendRecord(trackMethod, sender, trackUrl, trackPayload)) {
                                                this.target.delete();
                                                break;
                                            }
                                            // After the last failed attempt the record is dropped;
                                            // continue then ends the loop because attemptsLeft goes
                                            // negative.
                                            if (attemptsLeft == 0) {
                                                // give up after the last attempt
                                                this.target.delete();
                                                continue;
                                            }
                                            // Only reached when another attempt follows; an
                                            // interrupt restores the flag and stops retrying,
                                            // leaving the file on disk.
                                            try {
                                                Thread.sleep(5000L);
                                            } catch (InterruptedException e) {
                                                AdLogger.error(e);
                                                Thread.currentThread().interrupt();
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        AdLogger.error(e);
                                    } finally {
                                        // Releasing the claim in finally, under the lock, lets a
                                        // later flush pick up a file that was not deleted here.
                                        synchronized (lock) {
                                            cache.remove(this.target.getAbsolutePath());
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    AdLogger.error(e);
                }
            }
        });
    }

    /**
     * 写入监测URL到持久区
     * @param context 监测上下文信息
     * @param record 监测URL
     */
    private static void writeRecord(TrackingContext context, String record) {
        // The name is t_<millis>_<count>, so sorting by name in listPendingFiles gives roughly the
        // write order.
        String fileName = context.getPrefix()
                + System.currentTimeMillis() + "_" + recordCount++;

        // save third-party tracking
        FileUtils.writeText(context.getTrackingDir().getAbsolutePath() + "/" + fileName, record);

        // verify the written file in debug mode
        if (AdConfig.debug) {
            // The write is checked only in debug mode, by testing the path again; a failure is
            // only logged.
            File file = new File(context.getTrackingDir().getAbsolutePath() + "/" + fileName);
            if (!file.exists() || !file.isFile()) {
                AdLogger.warn("third-party tracking write error ! [%s] [%s]", fileName, record);
            }
        }
    }

    /**
     * 替换数组宏
     * @param context 监测上下文信息
     * @param jsonArray 监测数据
     */
    private static void replaceMacrosInArray(TrackingContext context, JSONArray jsonArray) throws JSONException {
        // Rewrites the array in place, recursing into nested objects and arrays; numbers, booleans
        // and nulls are left as they are.
        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.get(i) instanceof String) {
                jsonArray.put(i, replaceMacros(jsonArray.getString(i),
                        context.getRequestParams(),
                        context.getPayload()));
            } else if (jsonArray.get(i) instanceof JSONObject) {
                replaceMacrosInObject(context, jsonArray.getJSONObject(i));
            } else if (jsonArray.get(i) instanceof JSONArray) {
                replaceMacrosInArray(context, jsonArray.getJSONArray(i));
            }
        }
    }

    /**
     * 替换JSON宏
     * @param context 监测上下文信息
     * @param jsonObject 监测数据
     */
    private static void replaceMacrosInObject(TrackingContext context, JSONObject jsonObject) throws JSONException {
        // put only replaces values of keys that already exist, so no key is added or removed while
        // the keys are iterated.
        Iterator<String> jsonKeys = jsonObject.keys();
        while (jsonKeys.hasNext()) {
            String key = jsonKeys.next();

            if (jsonObject.get(key) instanceof String) {
                jsonObject.put(key, replaceMacros(jsonObject.getString(key),
                        context.getRequestParams(),
                        context.getPayload()));
            } else if (jsonObject.get(key) instanceof JSONObject) {
                replaceMacrosInObject(context, jsonObject.getJSONObject(key));
            } else if (jsonObject.get(key) instanceof JSONArray) {
                replaceMacrosInArray(context, jsonObject.getJSONArray(key));
            }
        }
    }

    /**
     * 发送第三方监测URL
     * @param context 监测上下文信息
     * @param urls 第三方监测URL数组
     * @param jsonArray 内部监测数据数组
     */
    public static void track(final TrackingContext context, String[] urls, JSONArray jsonArray) {
        // The payload must be set on the context before this call; keys are looked up upper-cased,
        // and CAN_TRACKING equal to "0" means nothing is written and no flush runs.
        TrackingPayload payload = context.getPayload();
        if (payload.hasKey("can_tracking".toUpperCase(Locale.US))
                && payload.getString("can_tracking".toUpperCase(Locale.US))
                .equals("0")) {
            return;
        }

        // A non-empty TRACKING_URLS array in the payload replaces the urls argument entirely; an
        // empty or missing array keeps the passed urls.
        if (payload.hasKey("tracking_urls".toUpperCase(Locale.US))) {

            // replace urls by tracking-urls overridden
            JSONArray jsonUrls = payload.getArray("tracking_urls".toUpperCase(Locale.US));
            if (jsonUrls != null && jsonUrls.length() > 0) {
                urls = new String[jsonUrls.length()];
                for (int i = 0; i < jsonUrls.length(); i++) {
                    try {
                        urls[i] = jsonUrls.getString(i);
                    } catch (JSONException e) {
                        AdLogger.error(e);
                    }
                }
            }
        }

        // Records are written before the flush, so the flush sends these together with any left
        // over from earlier calls.
        writeRecords(context, urls, jsonArray);

        flushPending(context);
    }

    private static List<File> listPendingFiles(File dir, Object lock, final String prefix) {
        List<File> allFiles = null;
        // Listing under the same lock that writeRecords holds means the listing never overlaps a
        // batch of writes made through writeRecords.
        synchronized (lock) {
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(prefix);
                }
            });
            // listFiles returns null when the directory can't be read; this method then returns
            // null, which flushPending treats as nothing to send.
            if (files != null) {
                allFiles = Arrays.asList(files);
                // sort by file name (by timestamp)
                Collections.sort(allFiles, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        // Names share the prefix and then a millisecond timestamp, so text order
                        // follows time while the timestamps have equal length; the counter suffix
                        // is compared as text, so _10 sorts before _2.
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
            }

            return allFiles;
        }
    }

    /**
     * 保存第三方监测URL
     * @param context 监测上下文信息
     * @param urls 第三方监测URL数组
     * @param jsonArray 内部监测数据数组
     */
    public static synchronized void writeRecords(TrackingContext context, String[] urls, JSONArray jsonArray) {
        if (context == null) {
            return;
        }

        // Holding the context lock while writing keeps listPendingFiles from running in the middle
        // of the batch.
        synchronized (context.getLock()) {
            if (urls != null) {
                // for third-party tracking
                for (int i = 0; i < urls.length; i++) {
                    String url = urls[i];
                    // Empty URLs are skipped; every other URL has its macros expanded now, at
                    // write time, and is stored as GET<tab>url.
                    if (!StringUtils.isEmpty(url)) {
                        writeRecord(context, "GET\t" + replaceMacros(url,
                                context.getRequestParams(),
                                context.getPayload()));
                    }
                }
            }

            // Macros are replaced inside the caller's own array, so the caller sees the expanded
            // values afterwards.
            if (jsonArray != null) {
                // for inner tracking
                try {
                    // firstly, replace all macros
                    replaceMacrosInArray(context, jsonArray);

                    // next, try to find tracking items
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            // Each item needs a url string and a payload object; an item missing
                            // either throws, is logged and skipped, and the remaining items are
                            // still written.
                            JSONObject item = jsonArray.getJSONObject(i);
                            String url = item.getString("url");

                            // use value in field named "url"
                            if (!StringUtils.isEmpty(url)) {
                                writeRecord(context,
                                        "POST\t" + url + "\t" + item.getJSONObject("payload").toString());
                            }

                        } catch (Throwable t) {
                            AdLogger.error(t);
                        }
                    }
                } catch (JSONException e) {
                    AdLogger.error(e);
                }
            }
        }
    }

    /**
     * 发送监测URL
     * @param trackMethod 监测类型
     * @param sender httpRequest对象
     * @param trackUrl 监测URL
     * @param trackPayload 监测数据
     */
    static boolean sendRecord(String trackMethod, HttpRequestSender sender, String trackUrl, JSONObject trackPayload) {
        // Only GET and POST are recognised; any other method reports failure, so its file goes
        // through every attempt and is deleted after the last one.
        boolean retValue = false;
        if (trackMethod.equals("GET")) {
            retValue = sender.getWithRedirects(trackUrl, 0);
        } else if (trackMethod.equals("POST")) {
            retValue = sender.postJsonWithRetry(trackUrl, trackPayload, null, 0);
        }

        return retValue;
    }
}
