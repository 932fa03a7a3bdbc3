package tech.velridex.sdk;

import android.content.Context;

import retrofit2.Call;

/**
 * Marks the payload as activated only after the request succeeds. A failure is only logged, so the
 * payload stays unactivated and nothing is retried here.
 */
final class ActivatePayloadCallback extends RestPayloadCallback {
    final Context context;
    final int payloadId;

    ActivatePayloadCallback(Context context, int payloadId) {
        this.context = context;
        this.payloadId = payloadId;
    }

    @Override
    public void onSuccess(RestVelridexPayload body) {
        // Save it as an activated payload
        VelridexSettings.getInstance(context).saveActivatedPayload(context, payloadId);
        L.d("PayloadFrag", "onSuccess: Successfully activated Image payload with id:" + payloadId);
    }

    /**
     * Called when a request unexpectedly closes due to unavailable network or non-HTTP exceptions
     * such as malformed content, timeouts and so on.
     */
    @Override
    public void onFailure(Call<RestVelridexPayload> call, Throwable t) {
        L.e("PayloadFrag", "onFailure: failed to activate payload.");
    }

}
