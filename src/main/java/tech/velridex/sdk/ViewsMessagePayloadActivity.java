/*
 * Shows a message payload with a title and, when both a CTA label and a link are given, an action,
 * and marks the payload as activated. populateData checks the intent extras and fills the views;
 * it runs on creation and again for each new intent delivered to a running instance.
 */
package tech.velridex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.security.InvalidParameterException;

public class ViewsMessagePayloadActivity extends Activity {

    private static final String TAG = "ImagePayload";

    protected static final String PAYLOAD_ID = "payload_id";
    protected static final String TITLE = "title";
    protected static final String MESSAGE = "message";

    private boolean hasAction = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tech_velridex_sdk_activity_message_payload);
        HelpersValidate.setOrientation(this);
        populateData();
    }

    private void populateData() {
        hasAction = false;
        // A missing id reads as -1, so it fails the same check as a negative one; every check
        // throws before any view is filled or the payload is activated.
        int payloadId = getIntent().getIntExtra(PAYLOAD_ID, -1);
        if (payloadId < 0){
            throw new InvalidParameterException("PAYLOAD_ID int EXTRA is required!");
        }

        String message = getIntent().getStringExtra(MESSAGE);
        if (TextUtils.isEmpty(message)){
            throw new InvalidParameterException("MESSAGE String EXTRA is required!");
        }

        String deepLabel = getIntent().getStringExtra("CTA_DEEP_LABEL");
        String deepLink = getIntent().getStringExtra("CTA_DEEP_LINK");
        // The action shows only when both the label and the link are non-empty.
        if (!TextUtils.isEmpty(deepLabel) && !TextUtils.isEmpty(deepLink)){
            hasAction = true;
        }

        String title = getIntent().getStringExtra(TITLE);
        if (TextUtils.isEmpty(title)){
            throw new InvalidParameterException("TITLE String EXTRA is required!");
        }

        ((TextView) findViewById(R.id.text_view)).setText(message);
        ((TextView) findViewById(R.id.title_view)).setText(title);

        ViewsPayloadActivity.activatePayLoad(this, payloadId);
        ViewsPayloadActivity.addActionToView(this, deepLabel, deepLink, (LinearLayoutCompat) findViewById(R.id.message_view_linear_layout), hasAction, payloadId);

    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which populateData reads; hasAction is
        // reset there so a flag from the earlier intent doesn't carry over.
        setIntent(intent);
        populateData();
    }

}
