package tech.velridex.sdk;

/**
 * Uses RestVelridexPayload as the body type for push registration responses.
 */
abstract class RestRegistrationPushCallback extends RestVelridexRetrofitController.VelridexCallback<RestVelridexPayload> {
}
