/*
 * Lets a developer choose the backend environment and API key the SDK uses, and opens SDK screens.
 * onCreate fills the fields from the preferences written by Helpers and from the SDK's stored
 * xVelridexId. It checks the radio button that matches the stored URL and only then attaches the
 * radio listener. The radio listener sets apiUrl, and the save button or a back press writes the
 * key and URL through Helpers and re-initializes the SDK. isSaved is cleared by each radio change
 * or key cycle, so a back press saves only when something changed since the last save.
 */
package tech.velridex.showcase.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import tech.velridex.sdk.VelridexSdk;
import tech.velridex.sdk.VelridexSdkManager;

public class DevelopmentActivity extends AppCompatActivity {
    private static final String TAG = DevelopmentActivity.class.getSimpleName();
    // initialize widgets buttons, input's
    private TextInputEditText inputApiKey, inputXVelridexId;
    private RadioGroup rgEnviroments;
    private Button envButtons[];
    /**
     * Index into preStoredKeys for button 4; it is incremented before use, so the first tap shows
     * index 1, not 0.
     */
    private int clickCounter = 0;
    /**
     * True only after a save passed the key check; onBackPressed skips saving while it holds.
     */
    private boolean isSaved = false;

    private String preStoredKeys[] = {
            "API_KEY_PLACEHOLDER_1",
            "API_KEY_PLACEHOLDER_2",
            "API_KEY_PLACEHOLDER",
            "API_KEY_PLACEHOLDER_4",
            "API_KEY_PLACEHOLDER_5"};
    /**
     * After onCreate, apiUrl is never null, because the stored-value block always runs; later only
     * the radio listener changes it.
     */
    private String apiKey, apiUrl, xVelridexId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_development);
        // initiate UI fields

        inputApiKey = findViewById(R.id.inputApiKey);
        inputXVelridexId = findViewById(R.id.inputXVelridexId);
        rgEnviroments = findViewById(R.id.rgEnviroments);
        // initiate TextView field
        TextView sdkVersion = findViewById(R.id.sdkVersion);
        // The SDK version is appended to the label text.
        sdkVersion.setText(getText(R.string.sdk_version) + VelridexSdkManager.getInstance(getApplicationContext()).getVersion());


        // The buttons must be looked up before envButtonsOnclick walks the array to attach
        // listeners.
        createEnvButtons();
        envButtonsOnclick();

        // load current apikey if it exists ie the last apikey user put in
        String loadedApiKey = Helpers.loadData(this, Helpers.KEY_API_KEY);

        String loadedApiUrl = Helpers.loadData(this, Helpers.KEY_API_URL);
         // load xVelridexId if exist from sharedpreferences add it to textview
        String loadedXVelridexId = VelridexSdk.loadXVelridexId(this);
        inputXVelridexId.setText(loadedXVelridexId);
        xVelridexId = inputXVelridexId.getText().toString();

        // loadData returns an empty string for a missing key, so this block also runs on first
        // launch, with empty values; an empty URL then takes the URL of UAT, the button shown.
        if (loadedApiKey != null && loadedApiUrl != null) {
            inputApiKey.setText(loadedApiKey);
            apiUrl = loadedApiUrl.isEmpty() ? Helpers.API_URL_UAT : loadedApiUrl;
            setStoredURL(loadedApiUrl);
        }
        // Attached after setStoredURL so that restoring the checked button does not fire the
        // listener, which would show a toast and clear isSaved.
        addRadioGroupChangedListener();

    }

    // select the correct radiobutton showing the apiurl that user has chosen
    private void setStoredURL(String url) {
        RadioButton radioButton = findViewById(R.id.rbUat);
        if (url.toLowerCase().contains("dev")) {
            radioButton = findViewById(R.id.rbDev);
        } else if (url.toLowerCase().contains("qat")) {
            radioButton = findViewById(R.id.rbQat);
        }
        radioButton.setChecked(true);
    }

    private void createEnvButtons() {
        envButtons = Helpers.initializeButtons(this, 5, "btnEnv");
    }

    /**
     * Cycles through the five keys; taps give indexes 1, 2, 3, 4, then 0 after wrapping, and so
     * on. Only the field text changes; nothing is stored until a save.
     */
    private void setPreStoredAPIKeys() {
        isSaved = false;
        clickCounter++;

        if (clickCounter > preStoredKeys.length - 1) {
            clickCounter = 0;
        }
        apiKey = preStoredKeys[clickCounter];
        inputApiKey.setText(apiKey);
    }

    private void envButtonsOnclick() {
        for (Button btn : envButtons) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All five buttons share the same listener code, so the clicked view's id
                    // picks the action.
                    switch (v.getId()) {
                        case R.id.btnEnv1:
                            VelridexSdkManager.getInstance(getApplicationContext()).openDataActivity(getApplicationContext());
                            Log.d(TAG, "button 1");
                            break;
                        case R.id.btnEnv2:
                            VelridexSdkManager.getInstance(getApplicationContext()).openMapActivity(getApplicationContext());
                            Log.d(TAG, "button 2");
                            break;
                        case R.id.btnEnv3:
                            VelridexSdkManager.getInstance(getApplicationContext()).openLogsActivity(getApplicationContext());
                            Log.d(TAG, "button 3");
                            break;
                        case R.id.btnEnv4:
                            setPreStoredAPIKeys();
                            Log.d(TAG, "pre stored button 4");
                            break;
                        case R.id.btnEnv5:
                            saveSettings();
                            Log.d(TAG, "Save settings button 5");
                            break;
                    }
                }
            });
        }
    }

    /**
     * The activity closes only when the key field is non-empty; with an empty field the back press
     * does nothing and the user stays here.
     */
    @Override
    public void onBackPressed() {
        // when going back save textinputfield to variable the user has had time
        // to change apikey without clicking on savesettings button
        apiKey = inputApiKey.getText().toString();
        if (apiKey != null && !apiKey.isEmpty()) {
            if (!isSaved) {
                saveSettings();
            }
            super.onBackPressed();
        }
    }

    /**
     * Reads both fields again, so text typed after the last save is used.
     */
    private void saveSettings() {
        apiKey = inputApiKey.getText().toString();
        xVelridexId = inputXVelridexId.getText().toString();
        // The xVelridexId is stored even when the key check below rejects the save.
        VelridexSdk.saveXVelridexId(this, xVelridexId);

        Log.d(TAG, "apurl: " + apiUrl);
        if (apiKey.isEmpty() || apiKey == null) {
            Toast toast = Toast.makeText(getApplicationContext(), "You must enter an api key", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            Helpers.saveCurrentApiKey(this, apiKey, apiUrl);
            // Runs after the values are written, so a later read by MainActivity.onStart gets the
            // same key and URL.
            VelridexSdk.reInitialize(this, apiUrl, apiKey, true);
            isSaved = true;
        }
    }

    private void addRadioGroupChangedListener() {
        // set the apiUrl value depending on the selected radiobutton
        rgEnviroments.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changing environment marks the settings unsaved, so a back press saves the new
                // URL.
                isSaved = false;
                if (checkedId == R.id.rbDev) {
                    apiUrl = Helpers.API_URL_DEV;
                    Toast.makeText(getApplicationContext(), "choice: Dev: ", Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.rbQat) {
                    apiUrl = Helpers.API_URL_QAT;
                    Toast.makeText(getApplicationContext(), "choice: Qat", Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.rbUat) {
                    apiUrl = Helpers.API_URL_UAT;
                    Toast.makeText(getApplicationContext(), "choice: Uat", Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.rbLive) {
                    apiUrl = Helpers.API_URL_LIVE;
                    Toast.makeText(getApplicationContext(), "choice: Live", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The SDK's location on/off check is removed when this screen is destroyed.
        VelridexSdk.removeCheckLocationOnOff(getApplicationContext());
    }
}
