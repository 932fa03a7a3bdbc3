/*
 * Plays an audio payload streamed from a URL and shows its title, message, a play/pause button and
 * a seek bar that follows playback. populateData validates the intent extras, appends the API key
 * to the URL and hands it to loadAudio. loadAudio prepares a MediaPlayer asynchronously and starts
 * playback once it is ready, and changeSeekBar then polls the player every 100 ms while it plays.
 * onNewIntent reruns the same path on the existing player. onStop releases the player and finishes
 * the activity, so leaving the screen ends playback.
 */
package tech.velridex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.io.IOException;
import java.security.InvalidParameterException;

public class ViewsAudioPayloadActivity extends Activity {
    private static final String TAG = "AudioPayload";
    protected static final String PAYLOAD_ID = "payload_id";
    protected static final String AUDIO_NAME = "audio_name";
    protected static final String AUDIO_URL = "audio_url";
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private SeekBar songPrgs;
    private static int oTime = 0, sTime = 0, eTime = 0, fTime = 5000, bTime = 5000;
    /**
     * Created on the main thread, so the reposted seek bar updates run on the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    /**
     * Set once both call-to-action extras are non-empty, and passed on to the view helper that
     * adds the action row.
     */
    private boolean hasAction = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tech_velridex_sdk_activity_audio_payload);
        HelpersValidate.setOrientation(this);
        songPrgs = (SeekBar) findViewById(R.id.sBar);
        songPrgs.setClickable(false);
        prepared = false;

        populateData();
    }

    private void populateData() {
        // validate params
        int payloadId = getIntent().getIntExtra(PAYLOAD_ID, -1);
        // Missing extras raise InvalidParameterException, which is unchecked, so onCreate or
        // onNewIntent fails instead of showing a partial screen.
        if (payloadId < 0) {
            throw new InvalidParameterException("PAYLOAD_ID int EXTRA is required!");
        }

        // validate params
        String text = getIntent().getStringExtra("message");

        if (TextUtils.isEmpty(text)) {
            throw new InvalidParameterException("AUDIO_NAME int EXTRA is required!");
        }

        // validate params
        String title = getIntent().getStringExtra("title");

        if (TextUtils.isEmpty(title)) {
            throw new InvalidParameterException("TITLE String EXTRA is required!");
        }

        // validate params
        String url = getIntent().getStringExtra(AUDIO_URL);

        if (TextUtils.isEmpty(url)) {
            throw new InvalidParameterException("AUDIO_URL String EXTRA is required!");
        }

        // The key travels as a query parameter of the streamed URL; for example, a URL ending in
        // /clip.mp3 becomes /clip.mp3?apiKey= followed by the key.
        url += "?apiKey=" + VelridexSettings.getInstance(this)
                .getApiKey(getApplicationContext());

        // now figure out if there's an action included

        // the action extras are optional and not validated
        String ctaLabel = getIntent().getStringExtra("CTA_DEEP_LABEL");
        String ctaDeepLink = getIntent().getStringExtra("CTA_DEEP_LINK");

        if (!TextUtils.isEmpty(ctaLabel) && !TextUtils.isEmpty(ctaDeepLink)) {
            hasAction = true;
        }

        loadAudio(url, title, text);
        ViewsPayloadActivity.activatePayLoad(this, payloadId);
        ViewsPayloadActivity.addActionToView(this, ctaLabel, ctaDeepLink,
                (LinearLayoutCompat) findViewById(R.id.audio_view_linear_layout),
                hasAction, payloadId);

    }

    private void loadAudio(String url, String title, String text) {
        Toast toast;
        if (TextUtils.isEmpty(url)) {
            toast = Toast.makeText(getApplicationContext(), R.string.tech_velridex_sdk_audio_url_is_empty, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        TextView mTitleView = (TextView) findViewById(R.id.title_view);
        mTitleView.setText(title);
        TextView mTextView = (TextView) findViewById(R.id.text_view);
        mTextView.setText(text);
        final TextView audioPlayTextButton = (TextView) findViewById(R.id.audio_play);
        final View progressBar = findViewById(R.id.progress_bar);

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            // A new intent reuses the player, which takes a new source only once reset.
            mediaPlayer.reset();
        }
        try {
            // Download source file asynchronously
            mediaPlayer.setDataSource(url);
            // Runs after prepareAsync completes. The duration is known only from this point, so
            // the seek bar maximum is set here in milliseconds, polling starts, and the toggle
            // listener is attached.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Prepare callback to run play when source is ready
                    mediaPlayer.start();
                    songPrgs.setMax(mediaPlayer.getDuration());
                    changeSeekBar();
                    progressBar.setVisibility(View.GONE);
                    audioPlayTextButton.setText("Pause");

                    audioPlayTextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Pausing ends the poll chain on its next tick because changeSeekBar
                            // reposts only while the player is playing, so resuming has to call
                            // changeSeekBar again.
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                                audioPlayTextButton.setText("Play");
                            } else {
                                mediaPlayer.start();
                                changeSeekBar();
                                audioPlayTextButton.setText("Pause");
                            }
                        }
                    });

                }
            });
            songPrgs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress in changeSeekBar also fires this listener with fromUser false;
                    // seeking on those calls would send the player back to its own position every
                    // 100 ms, so only user drags seek.
                    if (fromUser) {
                        mediaPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Returns at once while buffering continues in the background; onPrepared fires later,
            // and an IOException from setDataSource goes to the catch below.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Hides the spinner so the screen does not keep waiting for a source that failed to
            // load.
            progressBar.setVisibility(View.GONE);
            toast = Toast.makeText(getApplicationContext(), R.string.tech_velridex_sdk_something_went_wrong, Toast.LENGTH_LONG);
            toast.show();
            L.e(TAG, "Was not able to load audio due to " + e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // populateData reads getIntent(), so the new intent must be stored first or the old extras
        // would be used again.
        setIntent(intent);
        populateData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops, rewinds and releases the player and then finishes the activity, so the screen
        // does not survive being hidden.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.seekTo(0);
            mediaPlayer.release();
            // the seek bar updater must not touch the released player
            mediaPlayer = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only if onStop has not already done so and set the field to null.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Copies the current position in milliseconds into the seek bar and reposts itself after 100
     * ms while the player is playing; for example, 30 s of playback gives about 300 updates. The
     * chain ends once playback pauses or the player is null.
     */
    private void changeSeekBar() {
        if (mediaPlayer != null) {
            songPrgs.setProgress(mediaPlayer.getCurrentPosition());
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    changeSeekBar();
                }
            };
            handler.postDelayed(runnable, 100);
        }
    }
}
