/*
 * Callback that receives each log message forwarded by the SDK logger.
 */
package tech.velridex.sdk;

interface LoggingVelridexLogListener {
    void log(String message);
}
