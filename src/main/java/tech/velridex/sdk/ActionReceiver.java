/*
 * Handles taps on notification action buttons by opening the attached web link and then reporting
 * to the server that the payload or survey was actioned. The extras are read from the broadcast
 * intent, and links that are not http or https are dropped before anything else happens. Each
 * report is sent only if local settings do not already mark that payload or survey as actioned.
 * The mark is saved only after the server confirms, so a failed report is retried on the next tap.
 */
package tech.velridex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Date;

import retrofit2.Call;

/**
 * Receives when Velridex notifications actions are fired.
 *
 */
public class ActionReceiver extends BroadcastReceiver {


    /**
     * Extra keys that whoever builds the notification's broadcast intent must use; PAYLOAD_TYPE
     * carries a boolean survey flag rather than a type name.
     */
    public static final String PAYLOAD_ID = "PAYLOAD_ID";
    public static final String PAYLOAD_TYPE = "PAYLOAD_TYPE";
    public static final String CTA_DEEP_LINK = "CTA_DEEP_LINK";
    public static final String CTA_DEEP_LABEL = "CTA_DEEP_LABEL";


    /**
     * Built from the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG = VelridexConstants.getPriorityTag(this.getClass().getSimpleName());


    @Override
    public void onReceive(final Context context, final Intent intent) {
        String url = intent.getStringExtra(CTA_DEEP_LINK);//broadcast notification intent store custom extras like this
        int payloadId = intent.getIntExtra(PAYLOAD_ID, -1);
        boolean isSurvey = intent.getBooleanExtra(PAYLOAD_TYPE, false);
        // Only web links are opened
        if(url == null || !url.startsWith("http://") & !url.startsWith("https://")){
            return;
        }

        // A missing PAYLOAD_ID falls back to -1, and then even a valid link is neither opened nor
        // reported.
        if(payloadId!=-1) {
            Intent targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The receiver's context is not an activity, so starting one from it needs a new task.
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(targetIntent);
            // A missing PAYLOAD_TYPE reads as false, so the tap is reported as a plain payload.
            if(isSurvey){
                onActionedSurvey(context, payloadId);
            }else{
                onActionedPayload(context, payloadId);
            }
        }
    }

    private void onActionedPayload(Context context, final int payloadId) {
        VelridexSettings velridexSettings = VelridexSettings.getInstance(context);
        // Two taps before the first response can both send a request, because the mark is saved
        // only in the success callback.
        if(!velridexSettings.isPayloadActioned(context, payloadId)) {
            RestVelridexActivatePayload restVelridexPayloadActivation = new RestVelridexActivatePayload();
            Date date = new Date();
            restVelridexPayloadActivation.setActivationTime(date);
            restVelridexPayloadActivation.setActioned(true);

            VelridexSdk.activatePayload(payloadId, restVelridexPayloadActivation, new RestPayloadCallback() {
                @Override
                public void onSuccess(RestVelridexPayload updatedPayload) {
                    VelridexSettings.getInstance(context).saveActionedPayload(context,payloadId);
                    L.d(TAG, "onSuccess: successfully actioned payload.");
                }

                @Override
                public void onFailure(Call<RestVelridexPayload> call, Throwable t) {
                    L.e(TAG, "onFailure: failed to actioned payload.");
                }

            });
        }
    }

    private void onActionedSurvey(Context context, final int payloadId) {
        VelridexSettings velridexSettings = VelridexSettings.getInstance(context);
        if(!velridexSettings.isSurveyActioned(context, payloadId)) {
            RestVelridexResult result = getSurveyResultFromSettings(context, payloadId);
            RestVelridexActivatePayload restVelridexPayloadActivation = new RestVelridexActivatePayload();
            Date date = new Date();
            restVelridexPayloadActivation.setActivationTime(date);
            restVelridexPayloadActivation.setActioned(true);
            // Relies on a survey result for this payload id already being cached in settings; its
            // id is sent with the activation.
            restVelridexPayloadActivation.setResultId(result.getResultId());

            VelridexSdk.actionedSurvey(payloadId, restVelridexPayloadActivation, new RestSurveyCallback() {
                @Override
                public void onSuccess(RestVelridexSurvey restVelridexSurvey) {
                    VelridexSettings.getInstance(context).saveActionedSurvey(context, payloadId);
                    L.d(TAG, "onSuccess: successfully actioned payload.");
                }

                @Override
                public void onFailure(Call<RestVelridexSurvey> call, Throwable t) {
                    L.e(TAG, "onFailure: failed to actioned payload.");
                }

            });
        }

    }

    /**
     * Parses the cached JSON with the shared Gson instance; no network call is made here.
     */
    private RestVelridexResult getSurveyResultFromSettings(Context context, int payloadId) {
        String resultJson = VelridexSettings.getInstance(context).getCachedSurveyResultJson(context, payloadId);
        return RestVelridexRetrofitController.GSON.fromJson(resultJson, RestVelridexResult.class);
    }
}
