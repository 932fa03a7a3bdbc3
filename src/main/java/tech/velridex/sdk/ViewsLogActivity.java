/*
 * Shows the SDK's log text in a text field, keeps it current as new log lines arrive, and lets the
 * user send it from a floating button. onCreate loads the stored logs and registers this activity
 * as a log listener, and onDestroy unregisters it. Pull-to-refresh reloads the text from
 * VelridexSdkManager.getLogs(). The text is shown only when logs exist and the user is opted in;
 * otherwise the field is cleared and disabled.
 */
package tech.velridex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;

public class ViewsLogActivity extends Activity implements LoggingVelridexLogListener{
    /**
     * Local copy of the log text: log() extends it, populateView replaces it, and the send button
     * sends whatever it holds at click time.
     */
    private String mLogMessages;

    protected static final String LINE = "_______________________________\n";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EditText mLogEditText;


    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mSwipeRefreshLayout.setRefreshing(false);

            populateView();
        }

    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tech_velridex_sdk_activity_log);
        mLogMessages = VelridexSdkManager.getLogs();
        VelridexSdk.addLogListener(this);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        NestedScrollView mNestedScrollView = findViewById(R.id.nested_scroll_view);
        mLogEditText = findViewById(R.id.log_edit_text);
        FloatingActionButton fabSendLog = findViewById(R.id.fab);

        fabSendLog.setOnClickListener(new View.OnClickListener() {

            // Created on the first click and reused for every later one.
            ModelLogReporting mLogReporting;

            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                if (context != null) {
                    if (mLogReporting == null) {
                        mLogReporting = new ModelLogReporting(context);
                    }
                    mLogReporting.collectAndSendLogs(mLogMessages);
                    Toast.makeText(context, "Preparing Crash Logs for Email", Toast.LENGTH_LONG).show();
                }
            }
        });

        if (!mLogMessages.isEmpty()
                && VelridexSettings.getInstance(this).isOptedIn()) {
            mLogEditText.setText(mLogMessages);
        } else {
            mLogEditText.setText("");
            mLogEditText.setEnabled(false);
        }
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);

        // Scrolls to the bottom on every layout change so the newest line stays visible. Example:
        // a content bottom plus padding of 2000, a view height of 800 and a current scroll of 500
        // give a scroll of 700.
        mNestedScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int
                    oldRight, int oldBottom) {
                int scrollViewHeight = mNestedScrollView.getHeight();
                int contentHeight = mNestedScrollView.getChildAt(mNestedScrollView.getChildCount() - 1).getBottom() + mNestedScrollView.getPaddingBottom();
                int scrollDiff = contentHeight - scrollViewHeight - mNestedScrollView.getScrollY();
                mNestedScrollView.smoothScrollBy(0, scrollDiff);
            }
        });

    }

    protected void populateView() {
        mLogMessages = VelridexSdkManager.getLogs();
        if (!mLogMessages.isEmpty()
                && VelridexSettings.getInstance(this).isOptedIn()) {
            mLogEditText.setEnabled(true);
            mLogEditText.setText(mLogMessages);
        } else {
            mLogEditText.setText("");
            mLogEditText.setEnabled(false);
        }
    }

    @Override
    protected  void onDestroy(){
        super.onDestroy();
        VelridexSdk.removeLogListener(this);
    }

    @Override
    public void log(String message) {
        // Each entry is prefixed with the current time and followed by the separator line.
        final String line = new Date() + " \n" + message + LINE;


        if (mLogEditText != null) {
            // Posting to the UI thread keeps the view and mLogMessages updated there, whichever
            // thread calls log. Lines that arrive before mLogEditText is found are not kept.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mLogEditText.append(line);
                    mLogMessages= mLogMessages.concat(line);
                }
            });

        }

    }

    /**
     * Records the text length before and after the append, then colours exactly that range, so
     * earlier text keeps its colour. Example: with 10 existing characters, appending "abc" colours
     * positions 10 to 13.
     */
    protected static void appendColoredText(EditText tv, String text, int color) {
        int start = tv.getText().length();
        tv.append(text);
        int end = tv.getText().length();

        Spannable spannableText = tv.getText();
        spannableText.setSpan(new ForegroundColorSpan(color), start, end, 0);
    }


}
