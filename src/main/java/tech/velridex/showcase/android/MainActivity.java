/*
 * Home screen that starts the SDK and opens its screens, with a hidden way into
 * DevelopmentActivity. Four transparent code buttons count taps, and when the four counts read
 * 1111 the developer button appears and the code buttons are removed. Tapping the logo resets the
 * counts. onStart initializes the SDK with the stored key and URL, or with the Helpers defaults,
 * so returning from DevelopmentActivity applies any saved change. Permission and activity results
 * are passed on to the SDK.
 */
package tech.velridex.showcase.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tech.velridex.sdk.VelridexSdk;
import tech.velridex.sdk.VelridexSdkManager;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String secretCode = "1111";
    /**
     * Tap counts per code button: index 0 to 3 belongs to btnCode1 to btnCode4.
     */
    private int[] codeCounter;
    private static final int REQUEST_CODE_DEV_ACTIVITY = 2801;

    private Button btnDeveloper, codeButtons[];
    private ImageView iconDeveloper;
    /**
     * Defaults that onStart keeps when the stored values are empty.
     */
    private String apiUrl = Helpers.API_URL_UAT,
            apiKey = Helpers.API_KEY;
    private String xVelridexId = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        codeCounter = new int[4];
        setContentView(R.layout.activity_main);
        // initiate UI fields
        Button btnMyVelridex = findViewById(R.id.btnMyVelridex),
                btnPrivacy = findViewById(R.id.btnPrivacy),
                btnSupport = findViewById(R.id.btnSupport);

        TextView textVersion = findViewById(R.id.textVersion);

        btnDeveloper = findViewById(R.id.btnDeveloper);
        iconDeveloper = findViewById(R.id.iconDeveloper);


        ImageView deviceLogoWhite = findViewById(R.id.deviceLogoWhite);
        String loadedXVelridexId = VelridexSdk.loadXVelridexId(this);
        // When no id is stored, the empty xVelridexId field value is saved.
        if (loadedXVelridexId.isEmpty()) {
            // store an empty xVelridexId
            VelridexSdk.saveXVelridexId(this, xVelridexId);
        }
        deviceLogoWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh zeroed array restarts the code entry.
                codeCounter = new int[4];

            }
        });
        textVersion.setText(getText(R.string.app_version) + BuildConfig.VERSION_NAME);

        // The developer entry is hidden on each creation, so an unlock does not survive the
        // activity being recreated.
        setDeveloperVisible(View.INVISIBLE);
        createCodeButtons();
        // setCodeButtonsVisible also sets alpha to 0, so the buttons can be tapped but are not
        // seen.
        setCodeButtonsVisible(View.VISIBLE);
        codeButtonsOnclick();

        // show UI MyVelridexActivity
        btnMyVelridex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VelridexSdkManager.getInstance(getApplicationContext()).openPayloadActivity(getApplicationContext());
            }
        });

        // show UI PrivacyActivity
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VelridexSdkManager.getInstance(getApplicationContext()).openPrivacyActivity(getApplicationContext());
            }
        });

        // show UI SendLogsActivity
        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VelridexSdkManager.getInstance(getApplicationContext()).sendLogsActivity(MainActivity.this);
            }
        });

        // show UI DevelopmentAcitivity
        btnDeveloper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDevelopment();
            }
        });
        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH));
        }
    }

    private void setDeveloperVisible(int visible) {
        btnDeveloper.setVisibility(visible);
        iconDeveloper.setVisibility(visible);
    }

    private void setCodeButtonsVisible(int visible) {
        for (Button btn : codeButtons) {
            btn.setAlpha(0f);
            btn.setVisibility(visible);
        }
    }

    private void showDevelopment() {
        Intent intent = new Intent(this, DevelopmentActivity.class);
        // The result for this request code is not handled here; onActivityResult passes it to the
        // SDK manager.
        startActivityForResult(intent, REQUEST_CODE_DEV_ACTIVITY);
    }

    private void codeButtonsOnclick() {
        for (Button btn : codeButtons) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btnCode1:
                            codeCounter[0] = codeCounter[0] + 1;
                            Log.d(TAG, "button 1");
                            break;
                        case R.id.btnCode2:
                            codeCounter[1] = codeCounter[1] + 1;
                            Log.d(TAG, "button 2");
                            break;
                        case R.id.btnCode3:
                            codeCounter[2] = codeCounter[2] + 1;
                            Log.d(TAG, "button 3");
                            break;
                        case R.id.btnCode4:
                            codeCounter[3] = codeCounter[3] + 1;
                            Log.d(TAG, "button 4");
                            break;
                    }
                    // concatinate counters to a string
                    // then check if string equal to secret code
                    StringBuilder sb = new StringBuilder();
                    // Each count adds at least one digit, so the four-character "1111" matches
                    // only when every count is exactly 1, meaning each button was tapped once in
                    // any order. A second tap on one button, giving for example "2111", cannot
                    // match again until the logo reset.
                    for (int i = 0; i < codeCounter.length; i++) {
                        sb.append(codeCounter[i]);
                    }
                    if (secretCode.contentEquals(sb.toString())) {
                        setDeveloperVisible(View.VISIBLE);
                        // GONE also removes the code buttons from the layout, so they take no more
                        // taps.
                        setCodeButtonsVisible(View.GONE);
                    }
                    Log.d(TAG, "final code :" + sb.toString());
                }
            });
        }
    }

    private void createCodeButtons() {
        codeButtons = Helpers.initializeButtons(this, 4, "btnCode");
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // sending user answer and data to tech.velridex.sdk
        VelridexSdk.requestPermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result, including the development screen's, is forwarded to the SDK
        // manager.
        VelridexSdkManager.getInstance(getApplicationContext()).setOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // load current apikey if it exists ie the last apikey user put in
        String loadedApiKey = Helpers.loadData(this, Helpers.KEY_API_KEY);
        String loadedApiUrl = Helpers.loadData(this, Helpers.KEY_API_URL);
        if (loadedApiKey != null && loadedApiUrl != null) {

            // An empty stored key or URL keeps the current default for that value.
            if(!loadedApiKey.isEmpty()) {
                apiKey = loadedApiKey;
            }
            if(!loadedApiUrl.isEmpty()) {
                apiUrl = loadedApiUrl;
            }
        }
        // Runs on every start, so settings saved in DevelopmentActivity take effect when this
        // screen returns to the foreground.
        VelridexSdk.initialize(this, apiUrl, apiKey, true);
        //register receiver after initilize
        VelridexSdkManager.getInstance(getApplicationContext()).registerBroadcastReceiver(getApplicationContext());
        Log.e(TAG, "onStart: ");

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping removes the SDK's location on/off check.
        VelridexSdk.removeCheckLocationOnOff(getApplicationContext());
        VelridexSdkManager.getInstance(getApplicationContext()).registerBroadcastReceiver(getApplicationContext());
        Log.e(TAG, "onStop: ");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: ");

    }
}
