package tech.velridex.sdk;

/**
 * Fixes the body type to RestVelridexConfig; subclasses supply onSuccess and onFailure.
 */
abstract class RestConfigCallback extends RestVelridexRetrofitController.VelridexCallback<RestVelridexConfig> {
}
