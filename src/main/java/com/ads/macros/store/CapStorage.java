/*
 * Wraps one SQLite database through SQLiteOpenHelper with four tables, each keyed so that writes
 * replace rather than add: STATUS by campaign key, DAILY by unit and day, PROFILE by key with an
 * autoincrement id, CAP by label and window. Every public method is synchronized on the instance,
 * so all reads and writes through one CapStorage run one at a time. Errors never leave the class:
 * reads return what they collected so far, often an empty list, and writes are dropped silently.
 */
package com.ads.macros.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.ImpressionRecord;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The repository's database: campaign status records, daily request counts per unit, stored ad
 * profiles and frequency cap states. Every value goes in as a bound argument.
 */
public class CapStorage extends SQLiteOpenHelper {

    private static final String DB_NAME = "ce-caps.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes it call
     * onUpgrade on existing databases.
     */
    private static final int DB_VERSION = 1;

    private long loadTime;

    public CapStorage(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /** One campaign's persisted counters, keyed by the campaign key. */
    public static class CampaignStatus {
        /**
         * Filled from the STATUS key column.
         */
        public String campaignId;
        /**
         * The status column; purgeDeleted compares it with an AdSlot.AdStatus ordinal, so
         * reordering that enum changes what stored rows mean.
         */
        public int status;
        public int reuse;
        public long fileSize;
        public long lastShownTime;
        public int impressions;
        public int clicks;
        public int remaining;
    }

    /** Requests and successes of one unit on one UTC day. */
    public static class DailyStat {
        public int unitId;
        public long day;
        public int count;
        public int success;
    }

    /** One frequency cap window of a label. */
    public static class CapConfig {
        public String label;
        public int slidingWindow;
        public int cap;
        public int impressions;
        public long windowStart;
    }

    /**
     * The last shown time stored for the campaign whose profile this is, or 0 when it has no
     * status record.
     */
    public synchronized long getLastShownTime(String json) {
        Cursor cursor = null;
        try {
            // The profile JSON must hold "key"; bad JSON or a missing key falls through to 0, the
            // same as a missing record.
            String key = new JSONObject(json).getString("key");
            cursor = getReadableDatabase().rawQuery("SELECT last_shown FROM STATUS WHERE key = ?",
                    new String[] {key});
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Writes a whole STATUS row: a record already under the key is replaced in full, so every
     * counter must be passed, not only the changed one.
     */
    public synchronized void saveStatus(String key, int status, int reuse, long fileSize,
                                        long lastShownTime, int impressions, int clicks, int remaining) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("status", status);
        values.put("reuse", reuse);
        values.put("file_size", fileSize);
        values.put("last_shown", lastShownTime);
        values.put("impressions", impressions);
        values.put("clicks", clicks);
        values.put("remaining", remaining);
        replace("STATUS", values);
    }

    public synchronized List<CampaignStatus> getCampaignStatuses() {
        List<CampaignStatus> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The column indexes read below follow this SELECT's order.
            cursor = getReadableDatabase().rawQuery("SELECT key, status, reuse, file_size, last_shown,"
                    + " impressions, clicks, remaining FROM STATUS", null);
            while (cursor.moveToNext()) {
                CampaignStatus status = new CampaignStatus();
                status.campaignId = cursor.getString(0);
                status.status = cursor.getInt(1);
                status.reuse = cursor.getInt(2);
                status.fileSize = cursor.getLong(3);
                status.lastShownTime = cursor.getLong(4);
                status.impressions = cursor.getInt(5);
                status.clicks = cursor.getInt(6);
                status.remaining = cursor.getInt(7);
                result.add(status);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Drops the status records of campaigns marked deleted. The repository has read them already
     * and deletes their profiles in the same load.
     */
    public synchronized void purgeDeleted() {
        // The ordinal is bound as text; SQLite applies the column's integer affinity to it, so it
        // matches the stored integer.
        delete("STATUS", "status = ?", String.valueOf(AdSlot.AdStatus.MARK_DELETED.ordinal()));
    }

    /**
     * Replaces rather than adds: saveDaily(7, d, 3, 2) then saveDaily(7, d, 4, 2) leaves one row
     * with count 4, so the counts passed must be totals.
     */
    public synchronized void saveDaily(int unitId, long day, int count, int success) {
        ContentValues values = new ContentValues();
        values.put("unit_id", unitId);
        values.put("day", day);
        values.put("count", count);
        values.put("success", success);
        replace("DAILY", values);
    }

    public synchronized void deleteDailyBefore(long day) {
        // Strictly earlier days only; the row for day itself is kept.
        delete("DAILY", "day < ?", String.valueOf(day));
    }

    public synchronized List<DailyStat> getDailyStats() {
        List<DailyStat> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT unit_id, day, count, success FROM DAILY", null);
            while (cursor.moveToNext()) {
                DailyStat stat = new DailyStat();
                stat.unitId = cursor.getInt(0);
                stat.day = cursor.getLong(1);
                stat.count = cursor.getInt(2);
                stat.success = cursor.getInt(3);
                result.add(stat);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Stores a profile under its campaign key, replacing the one stored before under that key.
     */
    public synchronized void insert(String key, String profileJson) {
        // Under CONFLICT_REPLACE SQLite deletes the old row and inserts a new one, so a
        // re-inserted key gets a new id; AUTOINCREMENT keeps ids from being reused after deletes.
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("json", profileJson);
        replace("PROFILE", values);
    }

    /** The stored profiles by their row id, which is the profile id. */
    public synchronized SparseArray<String> getProfileJsons() {
        SparseArray<String> result = new SparseArray<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT id, json FROM PROFILE", null);
            while (cursor.moveToNext()) {
                result.put(cursor.getInt(0), cursor.getString(1));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public synchronized void deleteProfile(int profileId) {
        // Removes only the PROFILE row; the campaign's STATUS record stays.
        delete("PROFILE", "id = ?", String.valueOf(profileId));
    }

    /** Deletes the campaign's stored profile and its status record. */
    public synchronized void deleteCampaign(String key) {
        // CAP and DAILY rows are untouched, since they are keyed by label and by unit, not by
        // campaign.
        delete("PROFILE", "key = ?", key);
        delete("STATUS", "key = ?", key);
    }

    public synchronized void clearAll() {
        // A null where clause deletes every row; the tables themselves remain.
        delete("STATUS", null);
        delete("DAILY", null);
        delete("PROFILE", null);
        delete("CAP", null);
    }

    public synchronized void vacuum() {
        try {
            // SQLite refuses VACUUM inside an open transaction; that failure, like any other, is
            // swallowed.
            getWritableDatabase().execSQL("VACUUM");
        } catch (Exception e) {
        }
    }

    /**
     * The time the cap states were last loaded. It is kept only in memory.
     */
    public synchronized void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public synchronized List<CapConfig> getCapConfigs() {
        // Every window of every label, in no set order since the query has no ORDER BY.
        List<CapConfig> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT label, sliding_window, cap, impressions,"
                    + " window_start FROM CAP", null);
            while (cursor.moveToNext()) {
                CapConfig config = new CapConfig();
                config.label = cursor.getString(0);
                config.slidingWindow = cursor.getInt(1);
                config.cap = cursor.getInt(2);
                config.impressions = cursor.getInt(3);
                config.windowStart = cursor.getLong(4);
                result.add(config);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /** Saves each window of the label as it stands after an impression. */
    public synchronized void saveImpressions(String label, List<ImpressionRecord> records) {
        // Each record replaces the row of its label and window; windows missing from the list are
        // left as they are.
        for (ImpressionRecord record : records) {
            saveCapState(label, record.slidingWindow, record.windowStart, record.impressions, record.cap);
        }
    }

    /**
     * The argument order puts window start before impressions, unlike the CAP column order in
     * onCreate.
     */
    public synchronized void saveCapState(String label, int slidingWindow, long windowStart,
                                          int impressions, int cap) {
        ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("sliding_window", slidingWindow);
        values.put("window_start", windowStart);
        values.put("impressions", impressions);
        values.put("cap", cap);
        replace("CAP", values);
    }

    public synchronized void removeCapState(String label, int slidingWindow) {
        // The window is bound as text and matched through the column's integer affinity.
        delete("CAP", "label = ? AND sliding_window = ?", label, String.valueOf(slidingWindow));
    }

    // Each table's primary key makes CONFLICT_REPLACE swap out the row stored before. Failures are
    // silent, as in PreferenceDb.
    private void replace(String table, ContentValues values) {
        try {
            getWritableDatabase().insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
        } finally {
            // Clearing in finally empties the caller's ContentValues even on failure, so a map
            // passed here cannot be reused for a second write.
            values.clear();
        }
    }

    private void delete(String table, String where, String... args) {
        try {
            // With a null where clause and no args, every row is deleted, which clearAll relies
            // on.
            getWritableDatabase().delete(table, where, args);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // All four tables are created in one transaction, so a failing statement leaves none
            // of them created here; the error is swallowed.
            db.beginTransaction();
            try {
                db.execSQL("CREATE TABLE STATUS(key TEXT PRIMARY KEY, status INTEGER, reuse INTEGER,"
                        + " file_size INTEGER, last_shown INTEGER, impressions INTEGER, clicks INTEGER,"
                        + " remaining INTEGER);");
                db.execSQL("CREATE TABLE DAILY(unit_id INTEGER, day INTEGER, count INTEGER,"
                        + " success INTEGER, PRIMARY KEY(unit_id, day));");
                db.execSQL("CREATE TABLE PROFILE(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " key TEXT UNIQUE, json TEXT);");
                db.execSQL("CREATE TABLE CAP(label TEXT, sliding_window INTEGER, window_start INTEGER,"
                        + " impressions INTEGER, cap INTEGER, PRIMARY KEY(label, sliding_window));");
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
