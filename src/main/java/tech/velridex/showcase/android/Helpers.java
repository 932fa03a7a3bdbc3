/*
 * Static helpers shared by both activities. They find numbered buttons by resource name and read
 * and write the current API key and URL in one private SharedPreferences file. DevelopmentActivity
 * writes that file when it saves, and MainActivity reads it on each start.
 */
package tech.velridex.showcase.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.Button;

public class Helpers {


    public static int PERMISSION_REQUEST_CODE_LOCATION = 2222;
    /**
     * The four backend base URLs the development screen can select; UAT is the default when no URL
     * is stored.
     */
    public static final String API_URL_LIVE = "https://api.sdk-backend.example/api/";
    public static final String API_URL_UAT = "https://uat.api.sdk-backend.example/api/";
    public static final String API_URL_QAT = "https://qat.api.sdk-backend.example/api/";
    public static final String API_URL_DEV = "https://dev.api.sdk-backend.example/api/";
    /**
     * Key MainActivity uses while no key is stored.
     */
    public static final String API_KEY = "API_KEY_PLACEHOLDER";
    static final String KEY_API_KEY = "KEY_API_KEY";
    static final String KEY_API_URL = "KEY_API_URL";
    private static final String SHARED_PREFS = "StoreCurrentAPIKey";

    /**
     * Button ids are resolved from names. For example, ("btnEnv", 5) looks up btnEnv1 to btnEnv5,
     * and index i holds button i+1, so the count must match the layout's numbered ids.
     */
    public static Button[] initializeButtons(Activity activity, int nbrOfButtons, String btnName) {
        Resources res = activity.getResources();
        Button btn[] = new Button[nbrOfButtons];
        for (int i = 0; i < nbrOfButtons; i++) {
            // look up buttons by id name, i.e. btnName1-btnName(nbrOfButtons)
            btn[i] = activity.findViewById(res.getIdentifier(btnName + (i + 1),
                    "id", activity.getPackageName()));

        }
        return btn;
    }

    public static void saveCurrentApiKey(Context context, String apiKey, String apiUrl) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        myEdit.putString(KEY_API_KEY, apiKey);
        myEdit.putString(KEY_API_URL, apiUrl);
        // commit writes synchronously, so a read that follows, such as MainActivity.onStart after
        // returning from the development screen, sees both new values.
        myEdit.commit();
    }

    public static String loadData(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // A missing key yields an empty string; callers treat empty as not set.
        return sharedPreferences.getString(key, "");
    }

    public static void deleteData(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        // After removal, loadData returns an empty string for that key.
        myEdit.remove(key);
        myEdit.commit();
    }
}
