package tech.velridex.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds app, SDK and device identification headers to every request sent through this client.
 */
class RestVelridexRequestInterceptor implements Interceptor {
    private static final String TAG = RestVelridexRequestInterceptor.class.getSimpleName();

    @NonNull
    private String mApiKey;

    private Context context;


    private final AppDetails appDet;


    public RestVelridexRequestInterceptor(@NonNull String mApiKey, Context context, AppDetails appDet) {
        this.mApiKey = mApiKey;
        this.context = context;
        this.appDet = appDet;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {


        // The device id, device name and X-Velridex-Id are read again on every request rather than
        // cached.
        String android_id = Settings.Secure.getString(context.getContentResolver(), 
                                                                       Settings.Secure.ANDROID_ID);

        String name = Settings.Global.getString(context.getContentResolver(),Settings.Global.DEVICE_NAME);
        String xVelridexId = getXVelridexId();

        // OkHttp's addHeader rejects null and anything but printable ASCII, so the app name, the
        // device name, the country and the language go through headerValue. addHeader also
        // appends, so a header already on the request is sent twice. Country and language are
        // display names in the default locale; for Locale.US they are "United States" and
        // "English". The SDK version string is fixed here and must be changed by hand.
        Request newRequest = chain.request().newBuilder()
            .addHeader("X-AppName", headerValue(appDet.getName()))
            .addHeader("X-AppVersion", appDet.getVersion())
            .addHeader("X-ApiKey", mApiKey)
            .addHeader("X-SdkVersion", "1.3.4")
            .addHeader("X-Platform", "Android")
            .addHeader("X-OsVersion", Build.VERSION.RELEASE)
            .addHeader("X-DeviceModel", Build.MODEL)
            .addHeader("X-DeviceName", headerValue(name))
            .addHeader("X-Manufacturer", Build.MANUFACTURER)
            .addHeader("X-Country",headerValue(Locale.getDefault().getDisplayCountry()))
            .addHeader("X-Language",headerValue(Locale.getDefault().getDisplayLanguage()))
            .addHeader("X-ID", android_id)
            .addHeader("X-Velridex-Id", xVelridexId)
            .build();

        return chain.proceed(newRequest);
    }

    /**
     * A missing value is sent empty. Characters outside printable ASCII are percent-encoded as
     * UTF-8, for example "Café" becomes "Caf%C3%A9"; the rest stays as it is.
     */
    private static String headerValue(String value) {
        return value == null ? "" : Uri.encode(value, " !\"#$&'()*+,-./:;<=>?@[\\]^_`{|}~");
    }

    private String getXVelridexId() {
        return VelridexSdk.loadXVelridexId(context);
    }

}
