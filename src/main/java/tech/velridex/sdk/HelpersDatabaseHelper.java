package tech.velridex.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's cache: the saved credentials, and the venues, events, payloads and surveys as JSON,
 * with the payload and survey state, deep-link flag, encoded location and survey result.
 */
class HelpersDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "velridex.db";
    private static final int DATABASE_VERSION = 1;

    HelpersDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, api_url TEXT, api_key TEXT)");
        db.execSQL("CREATE TABLE venues (_id INTEGER PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, venue_id INTEGER, data TEXT)");
        db.execSQL("CREATE TABLE payloads (_id INTEGER PRIMARY KEY, event_id INTEGER, location TEXT, "
                + "state INTEGER DEFAULT 0, deeplink INTEGER DEFAULT 0, data TEXT)");
        db.execSQL("CREATE TABLE surveys (_id INTEGER PRIMARY KEY, event_id INTEGER, location TEXT, "
                + "state INTEGER DEFAULT 0, deeplink INTEGER DEFAULT 0, data TEXT, result_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
