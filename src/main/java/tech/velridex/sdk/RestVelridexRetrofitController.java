/*
 * Builds one shared Retrofit client with a Gson converter, two logging interceptors and a network
 * request interceptor, and hands out a lazily created API stub. The constructor stores the
 * settings and builds the client, so getApi works only after a controller has been constructed.
 * VelridexCallback sends a successful response body to onSuccess and any other response to
 * onFailure with a message parsed from the error body. It finds the error converter through the
 * static Retrofit instance, so the most recently built controller serves every callback.
 */
package tech.velridex.sdk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Manually initializes and configures Retrofit
 */
@SuppressWarnings("PMD.TooManyMethods") // Wrapper class which by it's nature has many methods
class RestVelridexRetrofitController {
    /**
     * The date pattern includes milliseconds and a numeric zone offset such as +0100; GSON is
     * public so other classes serialize with the same settings.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final Gson GSON = new GsonBuilder()
            .setDateFormat(DATE_FORMAT)
            .create();

    /**
     * The setters below change only these fields; the client built in the constructor keeps the
     * base URL and API key it was given.
     */
    private String mBaseUrl;
    private String mApiKey;
    private boolean mIsFullLoggingEnabled;

    /**
     * Static and replaced by every constructor call; VelridexCallback error parsing always uses the
     * most recently built instance.
     */
    private static Retrofit sRetrofit;
    private RestVelridexApiController mVelridexApi;

    /**
     * Override Logger.log method for saving okHttp log to velridexLogger
     */
    private static HttpLoggingInterceptor.Logger sHttpLogger = new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            LoggingVelridexLogger.INSTANCE.log(message);
        }
    };

    public RestVelridexRetrofitController(String baseUrl,
                                       String apiKey,
                                       boolean isFullLoggingEnabled,
                                       Context applicationContext,
                                       AppDetails appDetails) {

        mBaseUrl = baseUrl;
        mApiKey = apiKey;
        mIsFullLoggingEnabled = isFullLoggingEnabled;

        initializeRetrofit(baseUrl, apiKey, isFullLoggingEnabled, applicationContext, appDetails);
    }

    /**
     * Both logging interceptors are application interceptors and run before the network
     * interceptor, so neither log shows what the request interceptor changes. Assigns the static
     * sRetrofit, replacing any client that an earlier controller built.
     */
    private void initializeRetrofit(String baseUrl,
                                    String apiKey,
                                    boolean isFullLoggingEnabled,
                                    Context applicationContext,
                                    AppDetails appDetails) {
        // define the logging interceptor (okHttp wrapper)
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();

        // BODY logs headers and bodies, BASIC only the request and response lines; this
        // interceptor writes to OkHttp's default platform logger.
        if(isFullLoggingEnabled) {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY); // full logging is chosen
        } else {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC); // basic logging is chosen
        }

        // basic logging forwarded to the velridex logger
        HttpLoggingInterceptor velridexLoggingInterceptor = new HttpLoggingInterceptor(sHttpLogger);
        // Fixed at BASIC whatever the full-logging flag says, so the SDK logger never receives
        // request or response bodies.
        velridexLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // network interceptor for the SDK requests
        RestVelridexRequestInterceptor velridexRequestInterceptor = new RestVelridexRequestInterceptor(apiKey, applicationContext, appDetails);

        // add interceptors
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(velridexLoggingInterceptor)
                .addNetworkInterceptor(velridexRequestInterceptor)
                .build();

        // finally, build Retrofit using defined interceptors
        sRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .build();
    }


    /**
     * Returns the API stub
     */
    public RestVelridexApiController getApi() {
        // Created on the first call from whatever sRetrofit holds at that moment, then cached for
        // this controller.
        if (mVelridexApi == null) {
            mVelridexApi = sRetrofit.create(RestVelridexApiController.class);
        }

        return mVelridexApi;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    public boolean isFullLoggingEnabled() {
        return mIsFullLoggingEnabled;
    }

    public void setIsFullLoggingEnabled(boolean isFullLoggingEnabled) {
        mIsFullLoggingEnabled = isFullLoggingEnabled;
    }


    /**
     * Base callback class overriding general rest responses
     */
    public static abstract class VelridexCallback<T> implements Callback<T> {

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // A null response and a non-2xx status both go to onFailure; transport errors reach
            // onFailure directly from Retrofit without passing through here.
            if (response != null && response.isSuccessful()) {
                onSuccess(response.body());
            } else {
                String text = getThrowableMessage(response);
                onFailure(call, new Throwable(text));
            }
        }

        public abstract void onSuccess(T body);

        /**
         * Parses the error body as RestBooleanResponse with the Gson converter and appends its
         * error text directly after the fixed sentence; an IOException while reading yields the
         * sentence alone.
         */
        private String getThrowableMessage(Response<T> response) {
            String message="";
            Converter<ResponseBody, RestBooleanResponse> errorConverter = sRetrofit.responseBodyConverter(RestBooleanResponse.class, new Annotation[0]);

            try {
                RestBooleanResponse error = errorConverter.convert(response.errorBody());
                message = "Something went wrong. Please try again later."+error.getError();
            } catch (IOException e) {
                e.printStackTrace();
                message = "Something went wrong. Please try again later.";
            }
            return message;
        }

    }
}
