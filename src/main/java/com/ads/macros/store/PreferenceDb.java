package com.ads.macros.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A database that saves information abstractly as a set of key value pairs in a table.
 */
public class PreferenceDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "ce-network.db";
    private static final int DB_VERSION = 1;

    public PreferenceDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * @param appId the id the value is stored under
     * @param key the preference key to access
     * @param defaultValue the default value of the preference
     * @return the stored value of key for appId, or the default value if the key is not in the db
     */
    public synchronized String getPreference(int appId, String key, String defaultValue) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The id column is TEXT, so appId is bound as its decimal string.
            cursor = db.rawQuery("SELECT value FROM PREFERENCE WHERE id = ? AND key = ?",
                    new String[] {String.valueOf(appId), key});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                } else {
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            // Any failure, including a missing table, yields defaultValue. The finally block
            // closes the cursor on every path.
            return defaultValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Clears the database of all key-value pairs.
     */
    public synchronized void clear() {
        // Errors are swallowed. If the delete throws, the transaction ends without being marked
        // successful and the delete rolls back.
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.execSQL("DELETE FROM PREFERENCE ;");
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts a key-value pair into the db, replacing a value that has already been stored with the
     * same key and app id.
     *
     * @param appId the id to save this key-value pair under
     * @param key the preference key
     * @param value the value to store
     */
    public synchronized void putPreference(int appId, String key, String value) {
        ContentValues values = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            values = new ContentValues();
            values.put("id", appId);
            values.put("key", key);
            values.put("value", value);
            // With the primary key (id, key), CONFLICT_REPLACE swaps out the existing row.
            // Failures are silent, so a write can be lost without any signal.
            db.insertWithOnConflict("PREFERENCE", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            try {
                // The composite primary key is what makes putPreference replace per app id and key
                // rather than add duplicate rows.
                db.execSQL("CREATE TABLE PREFERENCE(id TEXT, key TEXT, value TEXT, PRIMARY KEY(id, key));");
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
        for (int version = oldVersion + 1; version <= newVersion; version++) {
        }

    }
}
