/*
 * Fixes the callback body type to a list of venue events.
 */
package tech.velridex.sdk;

import java.util.List;

abstract class RestEventsCallback extends RestVelridexRetrofitController.VelridexCallback<List<RestVelridexVenue.Event>> {
}
