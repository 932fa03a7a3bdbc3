/*
 * Shows the SDK log in a scrollable text field. Once the view exists, it loads the stored log from
 * VelridexSdkManager and registers as a log listener. After that, each log call appends the
 * message in red on the UI thread and scrolls to the bottom, until onDestroy removes the listener.
 * The field is emptied and disabled when there are no logs or the user has not opted in.
 */
package tech.velridex.sdk;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;

public class LogActivityFragment extends Fragment implements LoggingVelridexLogListener {
    /**
     * Separator appended after every message shown by log.
     */
    protected static final String LINE = "_______________________________\n";
    private EditText mLogEditText;
    private String mLogMessages;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private NestedScrollView scrollview;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tech_velridex_sdk_activity_map_log, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLog needs the view built in onCreateView, so it runs here rather than in onCreate.
        initLog();
    }

    /**
     * Re-reads the stored logs, replacing anything log has appended, and applies the same empty or
     * opt-out rule as initLog.
     */
    protected void populateView() {
        mLogMessages = VelridexSdkManager.getLogs();
        if (mLogMessages.isEmpty() || !VelridexSettings.getInstance(getActivity()).isOptedIn()) {
            mLogEditText.setText("");
            mLogEditText.setEnabled(false);
        } else {
            mLogEditText.setEnabled(true);
            mLogEditText.setText(mLogMessages);
        }
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        // Registered once in initLog, so it stays registered while the screen is paused.
        VelridexSdk.removeLogListener(this);
    }


    @Override
    public void log(final String message) {
        // Each entry is the date, a line break, the message and the separator line.
        String messageWithDate = new Date() + " " + "\n" + message + LINE;
        if (mLogEditText != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    // Entries are appended whether or not the field was disabled for lack of logs
                    // or opt-in.
                    appendColoredText(mLogEditText, messageWithDate, Color.RED);
                    mLogMessages = mLogMessages.concat(messageWithDate);
                    scrollview.fullScroll(View.FOCUS_DOWN);
                }
            });

        }
    }

    protected static void appendColoredText(final EditText et, final String text,
                                            final int color) {
        // The span covers only the newly appended range, start to end, so earlier text keeps its
        // colour; flag 0 sets no span flags.
        int start = et.getText().length();
        et.append(text);
        int end = et.getText().length();

        Spannable spannableText = et.getText();
        CharacterStyle characterStyle = new ForegroundColorSpan(color);
        spannableText.setSpan(characterStyle, start, end, 0);

    }

    private void initLog() {
        View v = getView();
        mLogMessages = VelridexSdkManager.getLogs();
        // The listener is registered before the views are looked up. log skips its UI work until
        // mLogEditText is set, and scrollview is assigned before that, so the scroll call always
        // has a view.
        VelridexSdk.addLogListener(this);
        scrollview = (NestedScrollView) v.findViewById(R.id.nested_scroll_view);
        mLogEditText = (EditText) v.findViewById(R.id.log_edit_text);
        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                scrollview.fullScroll(View.FOCUS_DOWN);
            }
        });


        // Unlike populateView, this branch leaves the field's enabled state unchanged.
        if (mLogMessages.isEmpty() || !VelridexSettings.getInstance(getActivity()).isOptedIn()) {
            mLogEditText.setText("");
            mLogEditText.setEnabled(false);
        } else {
            mLogEditText.setText(mLogMessages);
        }
    }
}
