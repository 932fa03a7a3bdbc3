/*
 * Builds a debug report and hands it to an email app. collectAndSendLogs stores the extra log
 * text, shows a progress dialog and starts GenerateLogFile. Its background step puts device
 * details, every default shared preference and the appended logs into an email intent.
 * onPostExecute then closes the dialog and launches that intent.
 */
package tech.velridex.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dorvezo.mailable_log.MailableLog;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ModelLogReporting {
    private Context mContext;
    private ProgressDialog mLoading;
    private Intent mEmailIntent;
    /**
     * Set by collectAndSendLogs before the task starts, and read in doInBackground.
     */
    private String mLogsToAppend;

    public ModelLogReporting(Context applicationContext) {
        mContext = applicationContext;
    }




    private class GenerateLogFile extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            StringBuilder sb = new StringBuilder();
            sb.append("Android version: " + Build.VERSION.SDK_INT + "\n");
            sb.append("Device manufacturer: " + Build.MANUFACTURER + "\n");
            sb.append("Device model: " + Build.MODEL + "\n");
            sb.append("Device product: " + Build.PRODUCT + "\n");
            sb.append("App version: 1.3.4\n");
            sb.append("Debug: false\n");
            // Every key and value in the default shared preferences goes into the report, one per
            // line as "key: value".
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                sb.append(e.getKey() + ": " + e.getValue().toString() + "\n");
            }
            sb
                    .append("---------------------------").append("\n")
                    .append(mLogsToAppend)
                    .append("---------------------------").append("\n");

            try {
                // An IOException while building the intent is only logged, and mEmailIntent keeps
                // its earlier value.
                mEmailIntent = MailableLog.buildEmailIntent(mContext, mContext.getString(R.string.tech_velridex_sdk_log_email),
                        "Velridex Android App Debug Log", "velridex-android.log", sb.toString());
            } catch (IOException e) {
                Logger logger = LoggerFactory.getLogger(ModelLogReporting.class.getSimpleName());
                logger.error(e.getMessage());

            }
            // Waits one second before onPostExecute runs, so the progress dialog stays up at least
            // that long.
            SystemClock.sleep(1000);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if ((mLoading != null) && mLoading.isShowing())
                mLoading.cancel();
            // Null when the log file could not be written; the error was logged above.
            if (mEmailIntent != null) mContext.startActivity(mEmailIntent);
        }
    }

    public void collectAndSendLogs(String logsToAppend) {
        mLogsToAppend = logsToAppend;
        // The dialog is created and the task is started here, so call this on the UI thread.
        mLoading = ProgressDialog.show(mContext, "", mContext.getString(R.string.tech_velridex_sdk_loading), true);
        new GenerateLogFile().execute();
    }
}
