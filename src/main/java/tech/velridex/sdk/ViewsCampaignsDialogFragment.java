/*
 * Shows a list dialog of the campaign names passed in the fragment arguments and reports the
 * tapped name to the hosting ViewsMapActivity as an Intent extra.
 */
package tech.velridex.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class ViewsCampaignsDialogFragment extends DialogFragment {

    protected static final String SELECTED_CAMPAIGN_EXTRA_KEY = "selected_campaign";
    protected static final String CAMPAIGN_NAMES_KEY = "venue_ids";
    protected static final String CAMPAIGNS_DIALOG_FRAGMENT_TAG = "campaigns_dialog_fragment";
    protected static final int CAMPAIGNS_DIALOG_REQUEST_CODE = 1;
    protected static final int CAMPAIGNS_DIALOG_RESULT_CODE_OK = 200;
    private ArrayList<String> campaignNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be non-null and hold this list, or onCreateDialog fails on
        // campaignNames.size().
        campaignNames = getArguments().getStringArrayList(CAMPAIGN_NAMES_KEY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] campaigns = new String[campaignNames.size()];
        campaignNames.toArray(campaigns);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tech_velridex_sdk_campaigns)
                .setItems(campaigns, new DialogInterface.OnClickListener() {
                    // which indexes both the shown array and campaignNames, since they share the
                    // same order; the host must be a ViewsMapActivity or the cast throws
                    // ClassCastException.
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item

                        ((ViewsMapActivity) getActivity()).onCampaignSelected(
                                new Intent().putExtra(SELECTED_CAMPAIGN_EXTRA_KEY, campaignNames.get(which)));
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
