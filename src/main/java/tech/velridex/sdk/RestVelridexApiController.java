/*
 * Declares the Retrofit endpoints the SDK calls, each path relative to the base URL of the
 * Retrofit instance that builds it. Each GET resource comes in a pair: a refresh method that sends
 * no-cache, and a get method that accepts a cached response up to a week old. The caller picks
 * freshness per call. The POST and PUT methods send their body objects through the Retrofit
 * converter.
 */
package tech.velridex.sdk;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

interface RestVelridexApiController {

    String NO_CACHE = "Cache-Control: no-cache";
    /**
     * 604800 seconds is 7 days: 7 × 24 × 3600.
     */
    String ONE_WEEK_CACHE = "Cache-Control: max-age=604800";

    @GET("config")
    @Headers(NO_CACHE)
    Call<RestVelridexConfig> refreshConfig();

    @GET("config")
    @Headers(ONE_WEEK_CACHE)
    Call<RestVelridexConfig> getConfig();

    @GET("v2/venue/current")
    @Headers(NO_CACHE)
    Call<List<RestVelridexVenue>> refreshVenues();

    @GET("v2/venue/current")
    @Headers(ONE_WEEK_CACHE)
    Call<List<RestVelridexVenue>> getVenues();

    /**
     * The int id fills the {id} segment; for 42 the path is v2/payloads/42.
     */
    @GET("v2/payloads/{id}")
    @Headers(NO_CACHE)
    Call<RestVelridexPayload> refreshPayloadById(@Path("id") int payloadId);

    @GET("v2/payloads/{id}")
    @Headers(ONE_WEEK_CACHE)
    Call<RestVelridexPayload> getPayloadById(@Path("id") int payloadId);

    @GET("survey/{id}")
    @Headers(NO_CACHE)
    Call<RestVelridexSurvey> refreshSurveyById(@Path("id") int surveyId);

    @GET("survey/{id}")
    @Headers(ONE_WEEK_CACHE)
    Call<RestVelridexSurvey> getSurveyById(@Path("id") int surveyId);

    @GET("event/{id}")
    @Headers(NO_CACHE)
    Call<RestVelridexVenue.Event> refreshEventById(@Path("id") int eventId);

    @GET("event/{id}")
    @Headers(ONE_WEEK_CACHE)
    Call<RestVelridexVenue.Event> getEventById(@Path("id") int eventId);

    @POST("results")
    Call<RestVelridexResult> postSurveyResult(@Body RestVelridexResult body);

    @PUT("surveys/{id}")
    Call<RestVelridexResult> putActivatedSurvey(@Path("id") int surveyId, @Body RestVelridexActivatePayload payload);

    @PUT("payloads/{id}")
    Call<RestVelridexPayload> putActivatedPayload(@Path("id") int payloadId, @Body RestVelridexActivatePayload payload);

    /**
     * Uses the same path and body as putActivatedSurvey and differs only in the response type it
     * parses.
     */
    @PUT("surveys/{id}")
    Call<RestVelridexSurvey> putActionedSurvey(@Path("id") int surveyId, @Body RestVelridexActivatePayload payload);

    @PUT("push/register")
    Call<RestBooleanResponse> putRegistrationToken(@Body RestRegistrationPushToken payload);

}
