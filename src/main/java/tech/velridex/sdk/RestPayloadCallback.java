package tech.velridex.sdk;

/**
 * Fixes the body type to RestVelridexPayload; subclasses supply onSuccess and onFailure.
 */
abstract class RestPayloadCallback extends RestVelridexRetrofitController.VelridexCallback<RestVelridexPayload> {
}
