/*
 * Shows the final page of a survey: an optional closing message, a call-to-action added through
 * ViewsPayloadActivity.addActionToView, and a close button that ends the host activity. onCreate
 * reads all values from the fragment arguments before onCreateView uses them.
 */
package tech.velridex.sdk;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

public class ViewsEndSurveyFragment extends Fragment {

    private int mSurveyId;
    private String closingMessage;
    private String ctaLabel;
    private String ctaLink;
    private boolean hasAction = false;

    protected static ViewsEndSurveyFragment newInstance() {
        return new ViewsEndSurveyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hasAction becomes true only when both the label and the link are non-empty. Without
        // arguments both stay null and hasAction stays false, and mSurveyId defaults to -1 when
        // its argument is absent.
        hasAction = false;
        if (getArguments() != null) {
            mSurveyId = getArguments().getInt("SurveyId", -1);
            closingMessage = getArguments().getString("closingMessage");
            ctaLabel = getArguments().getString("CTA_DEEP_LABEL");
            ctaLink = getArguments().getString("CTA_DEEP_LINK");
        }
        if (!TextUtils.isEmpty(ctaLabel) && !TextUtils.isEmpty(ctaLink)) {
            hasAction = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tech_velridex_sdk_fragment_end_survey, container, false);
        TextView txtClosingMessage = view.findViewById(R.id.txtClosingMessage);
        ImageButton closeButton = view.findViewById(R.id.closeButton);
        // A null or empty closing message leaves the layout's own text in place.
        if (closingMessage != null && !closingMessage.isEmpty()) {
            txtClosingMessage.setText(closingMessage);
        }

        LinearLayoutCompat linearLayoutCompat = view.findViewById(R.id.survey_view_linear_layout);
        ViewsPayloadActivity.addActionToView(getActivity(), ctaLabel, ctaLink, linearLayoutCompat,
                hasAction, mSurveyId, true);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity, not only this fragment.
                getActivity().finish();
            }
        });
        return view;
    }


}
