/*
 * Fixes the callback body type to a list of venues.
 */
package tech.velridex.sdk;

import java.util.List;

abstract class RestVenuesCallback extends RestVelridexRetrofitController.VelridexCallback<List<RestVelridexVenue>> {
}
