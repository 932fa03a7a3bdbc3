/*
 * A singleton logger that holds messages while no listener is registered and forwards them once
 * one is.
 */
package tech.velridex.sdk;

import java.util.List;

interface LoggingVelridexLogger {
    LoggingVelridexLogger INSTANCE = new LoggingVelridexLogger() {
        private String mCachedLogs = "";

        @Override
        public void log(String message) {
            List<LoggingVelridexLogListener> logListeners = VelridexSdk.getLogListeners();
            if (logListeners == null || logListeners.isEmpty()) {
                mCachedLogs = mCachedLogs.concat(message +"\n");
            } else {
                // Cached lines are prepended once and then cleared. Example: with "a\nb\n" cached,
                // logging "c" sends "a\nb\nc\n" to every listener.
                if (!mCachedLogs.isEmpty()) {
                    message = mCachedLogs.concat(message);
                    mCachedLogs = "";
                }
                for (int i = 0; i < logListeners.size(); i++) {
                    logListeners.get(i).log(message +"\n");
                }
            }
        }

    };

    void log(String message);
}
