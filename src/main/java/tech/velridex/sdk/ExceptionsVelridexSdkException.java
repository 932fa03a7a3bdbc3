/*
 * Unchecked base exception for SDK errors, carrying only a detail message.
 */
package tech.velridex.sdk;

class ExceptionsVelridexSdkException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExceptionsVelridexSdkException(String detailMessage) {
        super(detailMessage);
    }
}
