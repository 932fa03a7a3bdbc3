package tech.velridex.sdk;

import android.util.Log;

/**
 * SDK log: each line goes to android.util.Log and to the shared logger, which feeds the SDK log
 * screens and the mailed report.
 */
final class L {

    private L() {}

    static void d(String tag, String message) {
        Log.d(tag, message);
        LoggingVelridexLogger.INSTANCE.log(tag + ": " + message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
        LoggingVelridexLogger.INSTANCE.log(tag + ": " + message);
    }
}
