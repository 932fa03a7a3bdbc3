package tech.velridex.sdk;

/**
 * Fixes the body type to RestVelridexResult; subclasses supply onSuccess and onFailure.
 */
abstract class RestResultCallback extends RestVelridexRetrofitController.VelridexCallback<RestVelridexResult> {
}
