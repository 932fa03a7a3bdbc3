/*
 * Subtype of the SDK's unchecked exception, so any handler for the base type also catches it.
 */
package tech.velridex.sdk;

class ExceptionsVelridexSdkNotInitializedException extends ExceptionsVelridexSdkException {

    private static final long serialVersionUID = 2L;

    public ExceptionsVelridexSdkNotInitializedException(String detailMessage) {
        super(detailMessage);
    }
}
