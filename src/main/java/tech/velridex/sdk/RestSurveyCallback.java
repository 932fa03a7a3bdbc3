package tech.velridex.sdk;

/**
 * Fixes the body type to RestVelridexSurvey; subclasses supply onSuccess and onFailure.
 */
abstract class RestSurveyCallback extends RestVelridexRetrofitController.VelridexCallback<RestVelridexSurvey> {
}
