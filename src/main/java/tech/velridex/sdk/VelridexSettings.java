/*
 * Persists an SDK's local state on Android. API credentials, cached JSON for venues, events,
 * payloads and surveys, and per-item location, state and deeplink flags live in SQLite tables
 * reached through HelpersDatabaseHelper. Privacy text, a weekly notification quota and an opt-in
 * flag live in the default SharedPreferences. Callers get one shared instance from getInstance,
 * which captures the preferences from the first context it is given. Database methods take a
 * Context, open a fresh handle through a new helper and close it before they return normally, so
 * no connection is held between calls. Payload and survey rows are created lazily by whichever
 * upsert first touches an id.
 */
package tech.velridex.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VelridexSettings {
    /**
     * Created on the first getInstance call and reused afterwards, so later calls ignore the
     * context they pass.
     */
    private static VelridexSettings mInstance;
    /**
     * Static and assigned only in the constructor; the settings methods read it without a Context,
     * so getInstance must have run first or they throw NullPointerException.
     */
    private static SharedPreferences mSharedPreferences;
    /**
     * Keys under which the settings methods below store their values in the default
     * SharedPreferences.
     */
    private final String MAX_NOTIFICATIONS_LIMIT_KEY = "limit";
    private final String PRIVACY_TEXT = "privacy text";
    private final String CURRENT_NOTIFICATIONS_COUNT_KEY = "count";
    private final String LAST_NOTIFICATIONS_COUNT_UPDATE_WEEK_KEY = "date";
    private final String OPT_KEY = "opt";
    private final int MAX_NOTIFICATION_LIMIT_DEFAULT = 10;

    private VelridexSettings(Context context) {
        // The preferences come from the first context passed to getInstance, which holds the
        // single instance.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static VelridexSettings getInstance(Context context) {
        // The instance is built only once; every later call returns the same object whatever
        // context it passes.
        if (mInstance == null) {
            mInstance = new VelridexSettings(context);
        }
        return mInstance;
    }

    private SQLiteDatabase getReadableDB(Context context) {
        // A new helper is built on every call and the database it returns is closed by the caller,
        // so each operation stands alone.
        HelpersDatabaseHelper dbHelper = new HelpersDatabaseHelper(context);
        return dbHelper.getReadableDatabase();
    }

    private SQLiteDatabase getWritableDB(Context context) {
        HelpersDatabaseHelper dbHelper = new HelpersDatabaseHelper(context);
        return dbHelper.getWritableDatabase();
    }

    /***********Credentials*************/

    void saveApiCredentials(Context context, String api_url, String api_key) {
        // Keeps at most one credential row by emptying the user table before inserting. A second
        // call with new values leaves only the newest url and key.
        SQLiteDatabase db = getWritableDB(context);

        Cursor cursor = db.query("user",
                null,
                null,
                null,
                null,
                null,
                null);

        // The cursor is used only to count rows; the delete runs only when the table is not
        // already empty.
        if (cursor.getCount() > 0) {
            db.delete("user", null, null);
        }
        cursor.close();

        ContentValues data = new ContentValues();
        data.put("api_key", api_key);
        data.put("api_url", api_url);
        // The insert result is not checked, so a failed insert leaves the table empty and
        // isApiCredentialsSaved returns false.
        db.insert("user", null, data);
        db.close();
    }

    /**
     * Reads the url from the first row of the user table, which saveApiCredentials keeps as the
     * only row. Returns null when no credentials were saved.
     */
    public String getApiUrl(Context context) {
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("user",
                new String[]{"api_url"},
                null,
                null,
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                // Closing in the finally block releases the cursor and database on both the return
                // and the exception path.
                return cursor.getString(cursor.getColumnIndex("api_url"));
            }
            return null;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Same lookup as getApiUrl but for the key column; null when the table is empty.
     */
    String getApiKey(Context context) {
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("user",
                new String[]{"api_key"},
                null,
                null,
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("api_key"));
            }
            return null;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * True when the user table has at least one row; the stored values are not checked for
     * emptiness.
     */
    boolean isApiCredentialsSaved(Context context) {
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("user",
                null,
                null,
                null,
                null,
                null,
                null);

        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /***********Credentials*************/

    void clear(Context context) {
        // Clears every preference, so the privacy text reads as empty, the limit as -1, the count
        // as 0, and opt-in falls back to true.
        mSharedPreferences.edit().clear().apply();

        // Deletes every row of all five tables, including credentials, cached JSON, locations and
        // payload and survey states.
        SQLiteDatabase db = getWritableDB(context);
        db.delete("user", null, null);
        db.delete("venues", null, null);
        db.delete("events", null, null);
        db.delete("payloads", null, null);
        db.delete("surveys", null, null);
        db.close();
    }

    /***********Cached objects*************/

    void saveSurveyIdWithLocation(Context context, int surveyId, String location) {
        // Upsert of a survey's location. The update runs first; only when no row has this id is
        // the _id added and a new row inserted. Example: survey 7 absent, so update returns 0 and
        // a row (_id 7, location) is created.
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.put("location", location);
        int rowsAffected = db.update("surveys", data, "_id = ?", new String[]{String.valueOf(surveyId)});
        if (rowsAffected == 0) {
            // _id is added only on the insert path, since the update matches by id in its where
            // clause.
            data.put("_id", surveyId);
            db.insert("surveys", null, data);
        }
        db.close();
    }

    /**
     * Nulls the location but keeps the row with its state, data and event link. An absent id is a
     * no-op, because no row is inserted.
     */
    void removeSurveyIdWithLocation(Context context, int surveyId) {
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.putNull("location");
        db.update("surveys", data, "_id = ?", new String[]{String.valueOf(surveyId)});
        db.close();
    }

    /**
     * Never returns null. It returns the empty string when no row matches or the stored location
     * is null, so callers can test with isEmpty.
     */
    String getLocationBySurveyId(Context context, int surveyId) {
        SQLiteDatabase db = getReadableDB(context);
        String location = "";
        Cursor cursor = db.query("surveys",
                new String[]{"location"},
                "_id = ?",
                new String[]{String.valueOf(surveyId)},
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                location = cursor.getString(cursor.getColumnIndex("location"));
                if (location == null) {
                    location = "";
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        return location;
    }

    /**
     * True only for a non-empty location, so a null or missing location counts as absent.
     */
    protected boolean containsLocationBySurveyId(Context context, int surveyId) {
        String location = getLocationBySurveyId(context, surveyId);
        return location != null && !location.isEmpty();
    }

    /**
     * Same update-then-insert upsert as saveSurveyIdWithLocation, applied to the payloads table.
     */
    void savePayloadIdWithLocation(Context context, int payloadId, String location) {
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.put("location", location);
        int rowsAffected = db.update("payloads", data, "_id = ?", new String[]{String.valueOf(payloadId)});
        if (rowsAffected == 0) {
            data.put("_id", payloadId);
            db.insert("payloads", null, data);
        }
        db.close();
    }

    /**
     * Nulls the payload's location but keeps the row; no row is created for an unknown id.
     */
    void removePayloadIdWithLocation(Context context, int payloadId) {
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.putNull("location");
        db.update("payloads", data, "_id = ?", new String[]{String.valueOf(payloadId)});
        db.close();
    }

    /**
     * Returns the empty string for a missing row or a null location, like getLocationBySurveyId.
     */
    String getLocationByPayloadId(Context context, int payloadId) {
        SQLiteDatabase db = getReadableDB(context);
        String location = "";
        Cursor cursor = db.query("payloads",
                new String[]{"location"},
                "_id = ?",
                new String[]{String.valueOf(payloadId)},
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                location = cursor.getString(cursor.getColumnIndex("location"));
                if (location == null) {
                    location = "";
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        return location;
    }

    /**
     * True only for a non-empty location.
     */
    protected boolean containsLocationByPayloadId(Context context, int payloadId) {
        String location = getLocationByPayloadId(context, payloadId);
        return location != null && !location.isEmpty();
    }

    /**
     * Collects the ids of all payload rows whose event_id matches, in cursor order; returns an
     * empty list when none match.
     */
    protected List<Integer> getEventPayloadIds(Context context, Integer restVelridexEventId) {
        SQLiteDatabase db = getReadableDB(context);
        List<Integer> eventPayloadIds = new ArrayList<>();
        Cursor cursor = db.query("payloads",
                new String[]{"_id"},
                "event_id = ?",
                new String[]{String.valueOf(restVelridexEventId)},
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            eventPayloadIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        db.close();
        return eventPayloadIds;
    }

    /**
     * Same as getEventPayloadIds but over the surveys table.
     */
    protected List<Integer> getEventSurveyIds(Context context, Integer eventId) {
        SQLiteDatabase db = getReadableDB(context);
        List<Integer> eventSurveyIds = new ArrayList<>();
        Cursor cursor = db.query("surveys",
                new String[]{"_id"},
                "event_id = ?",
                new String[]{String.valueOf(eventId)},
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            eventSurveyIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        db.close();
        return eventSurveyIds;
    }

    /**
     * Links a payload to an event. An existing row only has its event_id updated and the method
     * returns true. Otherwise a row holding just _id and event_id is inserted.
     */
    boolean addPayloadIdToEvent(Context context, int eventId, int payloadId) {
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.put("event_id", eventId);
        int rowsAffected = db.update("payloads", data, "_id = ?", new String[]{String.valueOf(payloadId)});
        if (rowsAffected > 0) {
            // The database is closed here because the try/finally below covers only the insert
            // path.
            db.close();
            return true;
        }
        try {
            data.put("_id", payloadId);
            // insert returns the new row id, or -1 on error, so a failed insert yields false.
            return db.insert("payloads", null, data) > 0;
        } finally {
            db.close();
        }
    }

    /**
     * Same update-then-insert linking as addPayloadIdToEvent, for surveys.
     */
    boolean addSurveyIdToEvent(Context context, int eventId, int surveyId) {
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.put("event_id", eventId);
        int rowsAffected = db.update("surveys", data, "_id = ?", new String[]{String.valueOf(surveyId)});
        if (rowsAffected > 0) {
            db.close();
            return true;
        }
        try {
            data.put("_id", surveyId);
            return db.insert("surveys", null, data) > 0;
        } finally {
            db.close();
        }
    }

    /***********Cached objects*************/

    /***********Activation*************/

    boolean saveActivatedPayload(Context context, int payloadId) {
        // Marks a payload activated. It first clears the location through a separate call, which
        // drops the id from getSavedIds and getSavedPayloadIds, then sets state 2 on the existing
        // row.
        boolean activated = false;
        removePayloadIdWithLocation(context, payloadId);

        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        // payload state 2: activated
        data.put("state", 2);
        // True only when a row with this id existed; no row is created, so an uncached payload
        // reports false while still having nothing to clear.
        if (db.update("payloads", data, "_id = ?", new String[]{String.valueOf(payloadId)}) > 0) {
            activated = true;
        }
        db.close();
        return activated;
    }

    /**
     * Sets the deeplink column to 1, independent of the state column, after clearing the location.
     * Returns false if the payload has no row.
     */
    boolean saveActionedPayload(Context context, int payloadId) {
        boolean actioned = false;
        removePayloadIdWithLocation(context, payloadId);

        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.put("deeplink", 1);
        if (db.update("payloads", data, "_id = ?", new String[]{String.valueOf(payloadId)}) > 0) {
            actioned = true;
        }
        db.close();
        return actioned;
    }

    /**
     * True only for state 2. A missing row leaves state at 0, and a triggered payload (state 1)
     * reads false.
     */
    boolean isPayloadActivated(Context context, int payloadId) {
        SQLiteDatabase db = getReadableDB(context);
        int state = 0;
        Cursor cursor = db.query("payloads",
                new String[]{"state"},
                "_id = ?",
                new String[]{String.valueOf(payloadId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            state = cursor.getInt(cursor.getColumnIndex("state"));
        }
        cursor.close();
        db.close();
        return state == 2;
    }

    /**
     * Reads the deeplink flag set by saveActionedPayload; true only for value 1, and false for a
     * missing row.
     */
    boolean isPayloadActioned(Context context, int payloadId) {
        SQLiteDatabase db = getReadableDB(context);
        int state = 0;
        Cursor cursor = db.query("payloads",
                new String[]{"deeplink"},
                "_id = ?",
                new String[]{String.valueOf(payloadId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            state = cursor.getInt(cursor.getColumnIndex("deeplink"));
        }
        cursor.close();
        db.close();
        return state == 1;
    }

    /**
     * Moves a payload to state 1 only when its state is still 0. An already triggered or activated
     * payload keeps its state and the method returns true. Example: state 2 stays 2 and true is
     * returned, so activation is never rolled back. A missing row fails the update and returns
     * false.
     */
    boolean saveTriggeredPayload(Context context, int payloadId) {
        boolean triggered = true;
        SQLiteDatabase db = getWritableDB(context);
        // isPayloadTriggered opens and closes its own handle while this method's writable handle
        // stays open.
        if (!isPayloadTriggered(context, payloadId)) {
            ContentValues data = new ContentValues();
            // payload state 1: triggered
            data.put("state", 1);
            int rowsAffected = db.update("payloads", data, "_id = ?", new String[]{String.valueOf(payloadId)});
            if (rowsAffected <= 0) {
                triggered = false;
            }
        }
        db.close();
        return triggered;
    }

    /**
     * True for any non-zero state, so an activated payload (state 2) also counts as triggered.
     */
    boolean isPayloadTriggered(Context context, int payloadId) {
        SQLiteDatabase db = getReadableDB(context);
        int state = 0;
        Cursor cursor = db.query("payloads",
                new String[]{"state"},
                "_id = ?",
                new String[]{String.valueOf(payloadId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            state = cursor.getInt(cursor.getColumnIndex("state"));
        }
        cursor.close();
        db.close();
        return state != 0;
    }

    /**
     * True only for a positive state. A missing row or state 0 reads as idle, and so would a
     * negative value.
     */
    boolean isSurveyStateNotIdle(Context context, int surveyId) {
        SQLiteDatabase db = getReadableDB(context);
        int state = 0;
        Cursor cursor = db.query("surveys",
                new String[]{"state"},
                "_id = ?",
                new String[]{String.valueOf(surveyId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            state = cursor.getInt(cursor.getColumnIndex("state"));
        }
        cursor.close();
        db.close();
        return state > 0;
    }

    /**
     * True only for state 100, the value savePostedResultSurvey writes.
     */
    boolean isSurveyPosted(Context context, int surveyId) {
        SQLiteDatabase db = getReadableDB(context);
        int state = 0;
        Cursor cursor = db.query("surveys",
                new String[]{"state"},
                "_id = ?",
                new String[]{String.valueOf(surveyId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            state = cursor.getInt(cursor.getColumnIndex("state"));
        }
        cursor.close();
        db.close();
        return state == 100;
    }

    /**
     * Clears the survey's location, which drops it from the saved-id lists, then sets state 100 on
     * the existing row. Returns false if the survey has no row.
     */
    boolean savePostedResultSurvey(Context context, int surveyId) {
        boolean posted = false;
        removeSurveyIdWithLocation(context, surveyId);

        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        // survey state 100: result posted
        data.put("state", 100);
        if (db.update("surveys", data, "_id = ?", new String[]{String.valueOf(surveyId)}) > 0) {
            posted = true;
        }
        db.close();
        return posted;
    }

    /**
     * Sets the survey's deeplink flag to 1 after clearing its location; the state column is left
     * unchanged.
     */
    boolean saveActionedSurvey(Context context, int surveyId) {
        boolean actioned = false;
        removeSurveyIdWithLocation(context, surveyId);

        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.put("deeplink", 1);
        if (db.update("surveys", data, "_id = ?", new String[]{String.valueOf(surveyId)}) > 0) {
            actioned = true;
        }
        db.close();
        return actioned;
    }

    /**
     * True only when the deeplink flag is 1; false for a missing row.
     */
    boolean isSurveyActioned(Context context, int surveyId) {
        SQLiteDatabase db = getReadableDB(context);
        int state = 0;
        Cursor cursor = db.query("surveys",
                new String[]{"deeplink"},
                "_id = ?",
                new String[]{String.valueOf(surveyId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            state = cursor.getInt(cursor.getColumnIndex("deeplink"));
        }
        cursor.close();
        db.close();
        return state == 1;
    }

    /**
     * True only for state 22. Triggered (11) and posted (100) surveys read false here.
     */
    boolean isSurveyActivated(Context context, int surveyId) {
        SQLiteDatabase db = getReadableDB(context);
        int state = 0;
        Cursor cursor = db.query("surveys",
                new String[]{"state"},
                "_id = ?",
                new String[]{String.valueOf(surveyId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            state = cursor.getInt(cursor.getColumnIndex("state"));
        }
        cursor.close();
        db.close();
        return state == 22;
    }

    /**
     * Writes state 11 only when the survey's state is still 0. Any non-zero state, for example 100
     * after posting, is kept and true is returned. A missing row makes the update affect nothing
     * and returns false.
     */
    boolean saveTriggeredSurvey(Context context, int surveyId) {
        boolean triggered = true;
        SQLiteDatabase db = getWritableDB(context);
        if (!isSurveyTriggered(context, surveyId)) {
            ContentValues data = new ContentValues();
            // survey state 11: triggered
            data.put("state", 11);
            int rowsAffected = db.update("surveys", data, "_id = ?", new String[]{String.valueOf(surveyId)});
            if (rowsAffected <= 0) {
                triggered = false;
            }
        }
        db.close();
        return triggered;
    }

    /**
     * True for any non-zero state, so posted (100) and state 22 surveys also count as triggered.
     */
    boolean isSurveyTriggered(Context context, int surveyId) {
        SQLiteDatabase db = getReadableDB(context);
        int state = 0;
        Cursor cursor = db.query("surveys",
                new String[]{"state"},
                "_id = ?",
                new String[]{String.valueOf(surveyId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            state = cursor.getInt(cursor.getColumnIndex("state"));
        }
        cursor.close();
        db.close();
        return state != 0;
    }

    /***********Activation*************/


    /*************IDs*****************/

    List<String> getSavedIds(Context context) {
        // Returns ids, as strings, of payloads and then surveys that have a non-empty location. A
        // payload and a survey sharing a number both appear as the same string.
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = getReadableDB(context);

        Cursor payloadsCursor = db.query("payloads",
                new String[]{"_id", "location"},
                null,
                null,
                null,
                null,
                null);

        while (payloadsCursor.moveToNext()) {
            int id = payloadsCursor.getInt(payloadsCursor.getColumnIndex("_id"));
            // The location comes from a separate per-id query rather than from the location column
            // this cursor selected. That costs one extra database open per row while the outer
            // handle stays open.
            String location = getLocationByPayloadId(context, id);
            if (location != null && !location.equals("")) {
                ids.add(String.valueOf(id));
            }
        }
        payloadsCursor.close();

        Cursor surveysCursor = db.query("surveys",
                new String[]{"_id", "location"},
                null,
                null,
                null,
                null,
                null);

        while (surveysCursor.moveToNext()) {
            int id = surveysCursor.getInt(surveysCursor.getColumnIndex("_id"));
            String location = getLocationBySurveyId(context, id);
            if (location != null && !location.equals("")) {
                ids.add(String.valueOf(id));
            }
        }
        surveysCursor.close();

        db.close();
        return ids;
    }

    /**
     * Payload-only variant of getSavedIds: string ids of payloads whose location is non-empty.
     */
    protected List<String> getSavedPayloadIds(Context context) {
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = getReadableDB(context);

        Cursor payloadsCursor = db.query("payloads",
                new String[]{"_id", "location"},
                null,
                null,
                null,
                null,
                null);

        while (payloadsCursor.moveToNext()) {
            int id = payloadsCursor.getInt(payloadsCursor.getColumnIndex("_id"));
            String location = getLocationByPayloadId(context, id);
            if (location != null && !location.equals("")) {
                ids.add(String.valueOf(id));
            }
        }
        payloadsCursor.close();
        db.close();
        return ids;
    }

    /**
     * Lists payload ids whose data column holds non-empty JSON, because getCachedPayloadJson maps
     * both null and empty to null.
     */
    List<String> getSavedPayloadJsonIds(Context context) {
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = getReadableDB(context);

        Cursor payloadsCursor = db.query("payloads",
                new String[]{"_id", "data"},
                null,
                null,
                null,
                null,
                null);

        while (payloadsCursor.moveToNext()) {
            int id = payloadsCursor.getInt(payloadsCursor.getColumnIndex("_id"));
            String location = getCachedPayloadJson(context, id);
            if (location != null) {
                ids.add(String.valueOf(id));
            }
        }
        payloadsCursor.close();
        db.close();
        return ids;
    }

    /**
     * Survey counterpart of getSavedPayloadJsonIds, checking the data column through
     * getCachedSurveyJson.
     */
    List<String> getSavedSurveyJsonIds(Context context) {
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = getReadableDB(context);

        Cursor surveysCursor = db.query("surveys",
                new String[]{"_id", "data"},
                null,
                null,
                null,
                null,
                null);

        while (surveysCursor.moveToNext()) {
            int id = surveysCursor.getInt(surveysCursor.getColumnIndex("_id"));
            String location = getCachedSurveyJson(context, id);
            if (location != null) {
                ids.add(String.valueOf(id));
            }
        }
        surveysCursor.close();
        db.close();
        return ids;
    }

    /**
     * Survey-only variant of getSavedIds: string ids of surveys whose location is non-empty.
     */
    protected List<String> getSavedSurveyIds(Context context) {
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = getReadableDB(context);

        Cursor surveysCursor = db.query("surveys",
                new String[]{"_id", "location"},
                null,
                null,
                null,
                null,
                null);

        while (surveysCursor.moveToNext()) {
            int id = surveysCursor.getInt(surveysCursor.getColumnIndex("_id"));
            String location = getLocationBySurveyId(context, id);
            if (location != null && !location.equals("")) {
                ids.add(String.valueOf(id));
            }
        }
        surveysCursor.close();
        db.close();
        return ids;
    }

    /*************IDs*****************/

    /**************JSON***************/

    void cacheVenueJson(Context context, int venueId, String venueJson) {
        // Upserts a venue's JSON. The update replaces the data of an existing row; otherwise a row
        // with this _id is inserted.
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.put("data", venueJson);
        int rowsAffected = db.update("venues", data, "_id = ?", new String[]{String.valueOf(venueId)});
        if (rowsAffected == 0) {
            data.put("_id", venueId);
            db.insert("venues", null, data);
        }
        db.close();
    }

    /**
     * Caches a venue only when no row with its id exists. An already cached venue keeps its stored
     * JSON even if the given object differs.
     */
    void cacheVenueJsonWithConflict(Context context, RestVelridexVenue venue) {
        SQLiteDatabase db = getWritableDB(context);
        Cursor cursor = db.query("venues",
                new String[]{"_id"},
                "_id = ?",
                new String[]{String.valueOf(venue.getId())},
                null,
                null,
                null);

        if (!cursor.moveToFirst()) {
            // Serialises the venue with the shared Gson instance; cacheVenueJson opens a second
            // handle while this one is still open.
            cacheVenueJson(context, venue.getId(), RestVelridexRetrofitController.GSON.toJson(venue));
        }

        cursor.close();
        db.close();
    }

    /**
     * Upserts an event's JSON. On an existing row only data changes, so venue_id is written only
     * when the row is first inserted. Example: event 5 stored under venue 1 and later cached with
     * venue 2 keeps venue_id 1.
     */
    void cacheEventJson(Context context, int venueId, int eventId, String eventJson) {
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.put("data", eventJson);
        int rowsAffected = db.update("events", data, "_id = ?", new String[]{String.valueOf(eventId)});
        if (rowsAffected == 0) {
            data.put("_id", eventId);
            data.put("venue_id", venueId);
            db.insert("events", null, data);
        }
        db.close();
    }

    /**
     * Deletes the whole event row. Payload and survey removal instead null the data column and
     * keep the row.
     */
    void removeCachedEventJson(Context context, int eventId) {
        SQLiteDatabase db = getWritableDB(context);
        db.delete("events", "_id = ?", new String[]{String.valueOf(eventId)});
        db.close();
    }

    /**
     * Parses every non-empty venue row with Gson; rows with null or empty data are skipped.
     * Malformed JSON makes Gson throw JsonSyntaxException out of this method.
     */
    List<RestVelridexVenue> getAllCachedVenues(Context context) {
        List<RestVelridexVenue> venues = new ArrayList<>();
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("venues",
                new String[]{"data"},
                null,
                null,
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            String venueData = cursor.getString(cursor.getColumnIndex("data"));
            if (venueData != null && !venueData.equals("")) {
                venues.add(RestVelridexRetrofitController.GSON.fromJson(venueData, RestVelridexVenue.class));
            }
        }

        cursor.close();
        db.close();

        return venues;
    }

    /**
     * Parses every non-empty event row into an Event; returns an empty list when nothing is
     * cached.
     */
    protected List<RestVelridexVenue.Event> getAllCachedEvents(Context context) {
        List<RestVelridexVenue.Event> events = new ArrayList<>();
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("events",
                new String[]{"data"},
                null,
                null,
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            String eventData = cursor.getString(cursor.getColumnIndex("data"));
            if (eventData != null && !eventData.equals("")) {
                events.add(RestVelridexRetrofitController.GSON.fromJson(eventData, RestVelridexVenue.Event.class));
            }
        }
        cursor.close();
        db.close();

        return events;
    }

    /**
     * Filters on the venue_id column, which cacheEventJson sets only when it inserts the event
     * row.
     */
    List<RestVelridexVenue.Event> getCachedEventsByVenueId(Context context, int venueId) {
        List<RestVelridexVenue.Event> events = new ArrayList<>();
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("events",
                new String[]{"data"},
                "venue_id = ?",
                new String[]{String.valueOf(venueId)},
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            String eventData = cursor.getString(cursor.getColumnIndex("data"));
            if (eventData != null && !eventData.equals("")) {
                events.add(RestVelridexRetrofitController.GSON.fromJson(eventData, RestVelridexVenue.Event.class));
            }
        }

        cursor.close();
        db.close();

        return events;
    }

    /**
     * Filters on event_id, set by addPayloadIdToEvent. Payloads linked but whose data was nulled
     * are skipped.
     */
    List<RestVelridexPayload> getCachedPayloadsByEventId(Context context, int eventId) {
        List<RestVelridexPayload> payloads = new ArrayList<>();
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("payloads",
                new String[]{"data"},
                "event_id = ?",
                new String[]{String.valueOf(eventId)},
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            String payloadData = cursor.getString(cursor.getColumnIndex("data"));
            if (payloadData != null && !payloadData.equals("")) {
                payloads.add(RestVelridexRetrofitController.GSON.fromJson(payloadData, RestVelridexPayload.class));
            }
        }

        cursor.close();
        db.close();

        return payloads;
    }

    /**
     * Filters on event_id, set by addSurveyIdToEvent; surveys whose JSON was removed are skipped.
     */
    List<RestVelridexSurvey> getCachedSurveysByEventId(Context context, int eventId) {
        List<RestVelridexSurvey> surveys = new ArrayList<>();
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("surveys",
                new String[]{"data"},
                "event_id = ?",
                new String[]{String.valueOf(eventId)},
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            String surveyData = cursor.getString(cursor.getColumnIndex("data"));
            if (surveyData != null && !surveyData.equals("")) {
                surveys.add(RestVelridexRetrofitController.GSON.fromJson(surveyData, RestVelridexSurvey.class));
            }
        }

        cursor.close();
        db.close();

        return surveys;
    }

    /**
     * Returns null both for a missing row and for a row whose data is null or empty.
     */
    RestVelridexVenue getCachedVenue(Context context, int venueId) {
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("venues",
                new String[]{"data"},
                "_id = ?",
                new String[]{String.valueOf(venueId)},
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                String venueData = cursor.getString(cursor.getColumnIndex("data"));
                if (venueData != null && !venueData.equals("")) {
                    return RestVelridexRetrofitController.GSON.fromJson(venueData, RestVelridexVenue.class);
                }
                return null;
            }
            return null;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Returns the parsed event, or null when the row is missing or has no data.
     */
    RestVelridexVenue.Event getCachedEvent(Context context, int eventId) {
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("events",
                new String[]{"data"},
                "_id = ?",
                new String[]{String.valueOf(eventId)},
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                String eventData = cursor.getString(cursor.getColumnIndex("data"));
                if (eventData != null && !eventData.equals("")) {
                    return RestVelridexRetrofitController.GSON.fromJson(eventData, RestVelridexVenue.Event.class);
                }
                return null;
            }
            return null;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Raw JSON form of getCachedEvent; an empty string is reported as null.
     */
    String getCachedEventJson(Context context, int eventId) {
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("events",
                new String[]{"data"},
                "_id = ?",
                new String[]{String.valueOf(eventId)},
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                String eventData = cursor.getString(cursor.getColumnIndex("data"));
                if (eventData != null && !eventData.equals("")) {
                    return eventData;
                }
                return null;
            }
            return null;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Upserts payload JSON; a newly inserted row has only _id and data, with no location, state or
     * event link yet.
     */
    void cachePayloadJson(Context context, int payloadId, String payloadJson) {
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.put("data", payloadJson);
        int rowsAffected = db.update("payloads", data, "_id = ?", new String[]{String.valueOf(payloadId)});
        if (rowsAffected == 0) {
            data.put("_id", payloadId);
            db.insert("payloads", null, data);
        }
        db.close();
    }

    /**
     * Returns null for a missing row or null or empty data, never an empty string.
     */
    String getCachedPayloadJson(Context context, int payloadId) {
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("payloads",
                new String[]{"data"},
                "_id = ?",
                new String[]{String.valueOf(payloadId)},
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                String payloadData = cursor.getString(cursor.getColumnIndex("data"));
                if (payloadData != null && !payloadData.equals("")) {
                    return payloadData;
                }
                return null;
            }
            return null;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Upserts survey JSON into the data column, creating the row when absent.
     */
    void cacheSurveyJson(Context context, int surveyId, String surveyJson) {
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.put("data", surveyJson);
        int rowsAffected = db.update("surveys", data, "_id = ?", new String[]{String.valueOf(surveyId)});
        if (rowsAffected == 0) {
            data.put("_id", surveyId);
            db.insert("surveys", null, data);
        }
        db.close();
    }

    /**
     * Returns null for a missing row or null or empty data.
     */
    String getCachedSurveyJson(Context context, int surveyId) {
        SQLiteDatabase db = getReadableDB(context);

        Cursor cursor = db.query("surveys",
                new String[]{"data"},
                "_id = ?",
                new String[]{String.valueOf(surveyId)},
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                String surveyData = cursor.getString(cursor.getColumnIndex("data"));
                if (surveyData != null && !surveyData.equals("")) {
                    return surveyData;
                }
                return null;
            }
            return null;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Stores the survey's result JSON in result_data, separate from data, and creates the row when
     * the survey is not yet cached.
     */
    void cacheSurveyResultJson(Context context, int surveyId, String surveyResultJson) {
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.put("result_data", surveyResultJson);
        int rowsAffected = db.update("surveys", data, "_id = ?", new String[]{String.valueOf(surveyId)});
        if (rowsAffected == 0) {
            data.put("_id", surveyId);
            db.insert("surveys", null, data);
        }
        db.close();
    }

    /**
     * Nulls only the survey's JSON; location, state, event_id and result_data stay. An unknown id
     * changes nothing.
     */
    void removeCachedSurveyJson(Context context, int surveyId) {
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.putNull("data");
        db.update("surveys", data, "_id = ?", new String[]{String.valueOf(surveyId)});
        db.close();
    }

    /**
     * Nulls only the payload's JSON and keeps the rest of the row.
     */
    void removeCachedPayloadJson(Context context, int payloadId) {
        SQLiteDatabase db = getWritableDB(context);
        ContentValues data = new ContentValues();
        data.putNull("data");
        db.update("payloads", data, "_id = ?", new String[]{String.valueOf(payloadId)});
        db.close();
    }

    /**
     * Removes a survey from its cached event's survey list and rewrites the event JSON. The event
     * id is read from the survey's own cached JSON, so this must run before
     * removeCachedSurveyJson.
     */
    void removeCachedSurveyJsonFromEvent(Context context, int surveyId) {
        // -1 is returned when the survey has no cached JSON; getCachedEvent then normally finds no
        // row and the method returns early.
        int eventId = getEventIdBySurveyId(context, surveyId);

        RestVelridexVenue.Event event = getCachedEvent(context, eventId);
        if (event == null)
            return;

        SQLiteDatabase db = getWritableDB(context);
        // Only the first survey with a matching id is removed; the break also stops the loop
        // before the index shift from remove can matter.
        for (int i = 0; i < event.getSurveys().size(); i++) {
            if (event.getSurveys().get(i).getId() == surveyId) {
                event.getSurveys().remove(i);
                ContentValues data = new ContentValues();
                data.put("data", RestVelridexRetrofitController.GSON.toJson(event));
                // The event row is rewritten only when a match is found; otherwise its JSON is
                // left untouched.
                db.update("events", data, "_id = ?", new String[]{String.valueOf(eventId)});
                break;
            }
        }
        db.close();
    }

    /**
     * Payload counterpart of removeCachedSurveyJsonFromEvent: the event id comes from the
     * payload's cached JSON, and the first matching payload is removed from the event before the
     * event is re-serialised.
     */
    void removeCachedPayloadJsonFromEvent(Context context, int payloadId) {
        int eventId = getEventIdByPayloadId(context, payloadId);
        RestVelridexVenue.Event event = getCachedEvent(context, eventId);
        if (event == null)
            return;

        SQLiteDatabase db = getWritableDB(context);
        for (int i = 0; i < event.getPayloads().size(); i++) {
            if (event.getPayloads().get(i).getId() == payloadId) {
                event.getPayloads().remove(i);
                ContentValues data = new ContentValues();
                data.put("data", RestVelridexRetrofitController.GSON.toJson(event));
                db.update("events", data, "_id = ?", new String[]{String.valueOf(eventId)});
                break;
            }
        }
        db.close();
    }

    /**
     * Removes the event from its cached venue's event list. The venue id is taken from the event's
     * cached JSON, so this must run before removeCachedEventJson deletes that row.
     */
    void removeCachedEventJsonFromVenue(Context context, int eventId) {
        int venueId = getVenueIdByEventId(context, eventId);
        RestVelridexVenue venue = getCachedVenue(context, venueId);
        if (venue == null)
            return;

        SQLiteDatabase db = getWritableDB(context);
        for (int i = 0; i < venue.getEvents().size(); i++) {
            if (venue.getEvents().get(i).getId() == eventId) {
                venue.getEvents().remove(i);
                ContentValues data = new ContentValues();
                data.put("data", RestVelridexRetrofitController.GSON.toJson(venue));
                db.update("venues", data, "_id = ?", new String[]{String.valueOf(venueId)});
                break;
            }
        }
        db.close();
    }

    int getEventIdByPayloadId(Context context, int payloadId) {
        String cachedPayloadJson = getCachedPayloadJson(context, payloadId);
        // Gson returns null for a null JSON string, so a payload with no cached data yields -1.
        RestVelridexPayload payload = RestVelridexRetrofitController.GSON.fromJson(cachedPayloadJson, RestVelridexPayload.class);
        if (payload != null) {
            return payload.getEventId();
        }
        return -1;
    }

    /**
     * Returns the event id stored in the survey's cached JSON, or -1 when none is cached.
     */
    int getEventIdBySurveyId(Context context, int surveyId) {
        String cachedSurveyJson = getCachedSurveyJson(context, surveyId);
        RestVelridexSurvey survey = RestVelridexRetrofitController.GSON.fromJson(cachedSurveyJson, RestVelridexSurvey.class);
        if (survey != null) {
            return survey.getEventId();
        }
        return -1;
    }

    /**
     * Returns the venue id stored inside the event's cached JSON, not the venue_id column, or -1
     * when the event is not cached.
     */
    int getVenueIdByEventId(Context context, int eventId) {
        String cachedEventJson = getCachedEventJson(context, eventId);
        RestVelridexVenue.Event event = RestVelridexRetrofitController.GSON.fromJson(cachedEventJson, RestVelridexVenue.Event.class);
        if (event != null) {
            return event.getVenueId();
        }
        return -1;
    }

    /**
     * Drops cached content but keeps tracking data. Payload and survey JSON is nulled row by row,
     * which keeps their location, state, event_id and result_data. Venue and event rows are
     * deleted outright. Credentials and preferences are untouched.
     */
    void clearMainDataCache(Context context) {
        List<String> payloadIds = getSavedPayloadJsonIds(context);
        for (String id : payloadIds) {
            removeCachedPayloadJson(context, Integer.parseInt(id));
        }

        List<String> surveyIds = getSavedSurveyJsonIds(context);
        for (String id : surveyIds) {
            removeCachedSurveyJson(context, Integer.parseInt(id));
        }

        SQLiteDatabase db = getWritableDB(context);
        db.delete("venues", null, null);
        db.delete("events", null, null);
        db.close();
    }

    /**************JSON***************/

    /***********Survey Result**********/

    String getCachedSurveyResultJson(Context context, int surveyId) {
        // Returns the stored result JSON, or null when the row is missing or the value is null or
        // empty.
        SQLiteDatabase db = getReadableDB(context);
        Cursor cursor = db.query("surveys",
                new String[]{"result_data"},
                "_id = ?",
                new String[]{String.valueOf(surveyId)},
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                String result = cursor.getString(cursor.getColumnIndex("result_data"));
                if (result != null && !result.equals("")) {
                    return result;
                }
                return null;
            }
            return null;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /***********Survey Result**********/

    /************Settings**************/

    void setPrivacyText(String text) {
        // An empty text is ignored, so the previous value stays; a null text throws
        // NullPointerException from isEmpty.
        if (!text.isEmpty()) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(PRIVACY_TEXT, text);
            editor.apply();
        }
    }

    String getPrivacyText() {
        // Empty string until a non-empty text has been saved.
        return mSharedPreferences.getString(PRIVACY_TEXT, "");
    }

    void setNotificationLimit(int limit) {
        // Only values from 0 through 999 are stored; others are silently ignored. A limit of 0
        // blocks notifications except on the first check of a new week.
        if (limit >= 0 && limit < 1000) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt(MAX_NOTIFICATIONS_LIMIT_KEY, limit);
            editor.apply();
        }
    }

    int getNotificationLimit() {
        // -1 until a limit is set, which makes the count < limit test in isNotificationAllowed
        // fail for any count of 0 or more.
        return mSharedPreferences.getInt(MAX_NOTIFICATIONS_LIMIT_KEY, -1);
    }

    void incrementCurrentNotificationCount() {
        // Reads, adds one and writes back. isNotificationAllowed never counts, so the caller must
        // call this for each notification shown.
        int newValue = mSharedPreferences.getInt(CURRENT_NOTIFICATIONS_COUNT_KEY, 0) + 1;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(CURRENT_NOTIFICATIONS_COUNT_KEY, newValue);
        editor.apply();
    }

    int getCurrentNotificationCount() {
        return mSharedPreferences.getInt(CURRENT_NOTIFICATIONS_COUNT_KEY, 0);
    }

    boolean isNotificationAllowed() {
        // On the first call ever, the current week is stored, so the week test below matches and
        // the quota check runs.
        if (mSharedPreferences.getInt(LAST_NOTIFICATIONS_COUNT_UPDATE_WEEK_KEY, -1) == -1) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt(LAST_NOTIFICATIONS_COUNT_UPDATE_WEEK_KEY, getCurrentWeekOfYear());
            editor.apply();
        }

        // the notification count is reset whenever a new week begins
        if (getCurrentWeekOfYear() != mSharedPreferences.getInt(LAST_NOTIFICATIONS_COUNT_UPDATE_WEEK_KEY, -1)) {
            // On a week change the count is reset and the new week stored. The method then returns
            // the opt-in flag alone, without checking the limit, even if the limit is unset.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt(CURRENT_NOTIFICATIONS_COUNT_KEY, 0);
            editor.putInt(LAST_NOTIFICATIONS_COUNT_UPDATE_WEEK_KEY, getCurrentWeekOfYear());
            editor.apply();
            return isOptedIn();
        }

        // Within the same week both conditions must hold. Example: limit 3 and count 3 gives 3 <
        // 3, so false even when opted in.
        return getCurrentNotificationCount() < getNotificationLimit() && isOptedIn();
    }

    private int getCurrentWeekOfYear() {
        // Calendar.getInstance uses the default time zone and locale, which decide where a week
        // starts. Only the week number is kept, not the year.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    void setOptedIn(boolean optedIn) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // apply writes the flag asynchronously, but later reads of the same preferences see the
        // new value at once.
        editor.putBoolean(OPT_KEY, optedIn);
        editor.apply();
    }

    boolean isOptedIn() {
        // Defaults to true, so a user counts as opted in until setOptedIn(false) is called or
        // after clear.
        return mSharedPreferences.getBoolean(OPT_KEY, true);
    }

    /************Settings**************/
}
