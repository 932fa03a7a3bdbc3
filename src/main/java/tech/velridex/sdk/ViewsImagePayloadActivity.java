/*
 * Shows an image payload: it checks the intent extras, starts downloading the image in the
 * background, and fills in the title and message. It then records the payload as activated and
 * adds an optional call-to-action. The download runs in an AsyncTask, and its result is placed in
 * the ImageView on the main thread, which also hides the progress bar.
 */
package tech.velridex.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.io.InputStream;
import java.net.URL;
import java.security.InvalidParameterException;

public class ViewsImagePayloadActivity extends Activity {

    private static final String TAG = "ImagePayload";
    protected static final String PAYLOAD_ID = "payload_id";
    protected static final String TITLE = "title";
    protected static final String MESSAGE = "message";
    protected static final String IMAGE_URL = "image_url";
    private boolean hasAction = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tech_velridex_sdk_activity_image_payload);
        HelpersValidate.setOrientation(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Every required extra is checked before any work starts. A payload id below 0 (the
        // default is -1) or an empty URL, message or title throws InvalidParameterException out of
        // onCreate.
        int paylaodId = getIntent().getIntExtra(PAYLOAD_ID, -1);
        if (paylaodId < 0) {
            throw new InvalidParameterException("PAYLOAD_ID int EXTRA is required!");
        }
        String imageUrl=getIntent().getStringExtra(IMAGE_URL);
        if (TextUtils.isEmpty(imageUrl)) {
            throw new InvalidParameterException("IMAGE_URL String EXTRA is required!");
        }
        String apiKey = VelridexSettings.getInstance(getApplicationContext()).getApiKey(getApplicationContext());
        // The API key is added as an apiKey query parameter by plain concatenation, so this
        // assumes imageUrl carries no query string of its own.
        String bodyImageUrl = imageUrl + "?apiKey=" + apiKey;

        String message = getIntent().getStringExtra(MESSAGE);
        if (TextUtils.isEmpty(message)) {
            throw new InvalidParameterException("MESSAGE String EXTRA is required!");
        }

        String paylLoadTitle = getIntent().getStringExtra(TITLE);
        if (TextUtils.isEmpty(paylLoadTitle)) {
            throw new InvalidParameterException("TITLE String EXTRA is required!");
        }

        // Load image
        loadImage(bodyImageUrl);

        // Set message and title in the text views
        TextView textView = findViewById(R.id.text_view);
        textView.setText(message);
        TextView titleView = findViewById(R.id.title_view);
        titleView.setText(paylLoadTitle);
        String ctaLabel = getIntent().getStringExtra("CTA_DEEP_LABEL");
        String ctaLink = getIntent().getStringExtra("CTA_DEEP_LINK");
        // hasAction needs both the label and the link to be non-empty.
        if (!TextUtils.isEmpty(ctaLabel) && !TextUtils.isEmpty(ctaLink)) {
            hasAction = true;
        }
        // Activation is recorded when the screen opens, whether or not the image later loads.
        ViewsPayloadActivity.activatePayLoad(this, paylaodId);
        LinearLayoutCompat linearLayoutCompat = findViewById(R.id.image_view_linear_layout);
        ViewsPayloadActivity.addActionToView(this, ctaLabel, ctaLink, linearLayoutCompat, hasAction, paylaodId);

    }

    private void loadImage(String url) {
        DownloadImageTask downloadImageTask = new DownloadImageTask((ImageView) findViewById(R.id.image_view));
        downloadImageTask.execute(url);
    }


    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        ImageView bmImage;
        final View progressBar;

        public DownloadImageTask(ImageView bmImage) {
            this.progressBar = ViewsImagePayloadActivity.this.findViewById(R.id.progress_bar);
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used. Any failure while opening or decoding is logged and yields
         * null, and decodeStream also returns null for data it cannot decode.
         */
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                try (InputStream in = new URL(urlDisplay).openStream()) {
                    mIcon11 = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                L.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Runs on the main thread and hides the progress bar even when the result is null, which
         * leaves the ImageView empty.
         */
        protected void onPostExecute(Bitmap result) {
            progressBar.setVisibility(View.GONE);
            bmImage.setImageBitmap(result);
        }
    }
}
