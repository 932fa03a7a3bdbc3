/*
 * Shows and edits the privacy settings. The toggle writes the opt-in flag to VelridexSettings as
 * soon as it changes. The plus and minus buttons step the notification limit shown in the text
 * view. After each step, a session is started with the new limit.
 */
package tech.velridex.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

public class ViewsPrivacyActivity extends Activity implements View.OnClickListener{

    private Button plus,minus;
    private TextView maxCount, privacyText;
    private ToggleButton opt;

    private final int MAX_NOTIFICATION_LIMIT_DEFAULT =10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tech_velridex_sdk_activity_privacy);

        HelpersValidate.setOrientation(this);

        maxCount 	= (TextView)findViewById(R.id.max_count);
        privacyText = (TextView)findViewById(R.id.privacy_text);
        plus 		= (Button)findViewById(R.id.plus);
        minus 		= (Button)findViewById(R.id.minus);
        opt 		= (ToggleButton)findViewById(R.id.opt);

        // The screen's starting values are read once from settings, here and in the next lines,
        // and are not reloaded later.
        opt.setChecked(VelridexSettings.getInstance(this).isOptedIn());
        int notificationLimit = VelridexSettings.getInstance(this).getNotificationLimit();
        maxCount.setText(String.valueOf(notificationLimit));
        privacyText.setText(String.valueOf(VelridexSettings.getInstance(this).getPrivacyText()));

        // Each change is saved at once. There is no separate save step.
        opt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               VelridexSettings.getInstance(ViewsPrivacyActivity.this).setOptedIn(isChecked);
            }
        });

        plus.setOnClickListener(this);
        minus.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.plus) {
            // The current value is parsed back from the text view, so that text is the only copy
            // of the count that the buttons use.
            int maxCountCurrentCount = Integer.parseInt(maxCount.getText().toString().trim());

            // The limit is capped at 999 and, below, floored at 0. A press at either end does
            // nothing, including not starting a session.
            if(maxCountCurrentCount<999) {
                maxCountCurrentCount += 1;
                maxCount.setText(String.valueOf(maxCountCurrentCount));
                // Each change of one passes the new limit to a fresh session through
                // VelridexSdkManager.
                VelridexSdkManager.getInstance(this).startSession(this,false, true, maxCountCurrentCount);
            }
        } else if (id == R.id.minus) {
            int maxCountCurrentCount = Integer.parseInt(maxCount.getText().toString().trim());
            if(maxCountCurrentCount>0) {
                maxCountCurrentCount -= 1;
                maxCount.setText(String.valueOf(maxCountCurrentCount));
                VelridexSdkManager.getInstance(this).startSession(this,false, true, maxCountCurrentCount);
            }
        }
    }
}
