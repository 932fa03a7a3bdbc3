/*
 * Turns location and geofence broadcasts into venue-driven notifications. Batches of location
 * updates are stored. Entering a circular geofence starts polygon monitoring for the cached venue
 * with the same numeric ID. A polygon-entry broadcast carrying a venue ID, or a geofence exit,
 * runs handleEvent. handleEvent walks the venue's cached events and posts a notification for each
 * payload or survey that is not yet handled, whose activation matches the transition and whose
 * time window contains now; each is then reported to the server and marked locally once the server
 * accepts. All shared state lives in the VelridexSettings cache.
 */
package tech.velridex.sdk;

import static tech.velridex.sdk.RestVelridexVenue.Activation.CUSTOM;
import static tech.velridex.sdk.RestVelridexVenue.Activation.ON_ENTER;
import static tech.velridex.sdk.RestVelridexVenue.Activation.ON_EXIT;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class LocationVelridexGeofenceReceiver extends BroadcastReceiver {
	/**
	 * Counts launchSurveyNotification calls on this receiver instance; it is only logged and never
	 * read for any decision.
	 */
	private int counter = 0;

	/**
	 * Transition code for polygon entry, passed to handleEvent and compareActivation; 5 differs
	 * from the Geofence transition constants 1 (enter), 2 (exit) and 4 (dwell), so it cannot be
	 * mistaken for a raw geofence transition.
	 */
	public final int TRANSITION_ENTER_POLYGON = 5;
	/**
	 * Action strings for location broadcasts, plus the extra keys this receiver reads (venue_id on
	 * polygon-entry intents) and writes (payload_id on payload notification intents).
	 */
	protected static final String
		ACTION_RECEIVE_GEOFENCE = "tech.velridex.sdk.location.ACTION_RECEIVE_GEOFENCE",
		ACTION_PROCESS_UPDATES = "tech.velridex.sdk.location.ACTION_PROCESS_UPDATES",
		POLYGON_ENTERED_VENUE_ID = "venue_id",
		PAYLOAD_ID = "payload_id";

	/**
	 * Log tag built from the runtime class name, so a subclass logs under its own name.
	 */
	private final String TAG = VelridexConstants.getPriorityTag(getClass().getSimpleName());

	@Override

	public void onReceive(final Context context, Intent intent) {
		// The application context is used throughout because the asynchronous survey and
		// activation callbacks keep using it after onReceive returns.
		final Context applicationContext = context.getApplicationContext();
		if (intent != null) {
			final String action = intent.getAction();
			// A location-update batch is stored and logged, but processing does not stop here: the
			// same intent still goes through the polygon and geofence checks below.
			if (ACTION_PROCESS_UPDATES.equals(action)) {
				LocationResult result = LocationResult.extractResult(intent);
				if (result != null) {
					List<Location> locations = result.getLocations();
					HelpersLocationHelper.setLocationUpdatesResult(applicationContext, locations);
					Log.i(TAG, HelpersLocationHelper.getLocationUpdatesResult(applicationContext));
				}
			}
		}
			
			
		L.d(TAG,"-------------------------onReceive");

		// A venue_id other than -1 marks a polygon-entry broadcast; -1 is the default when the
		// extra is absent, so a real venue ID of -1 would read as missing. Example: venue_id 42
		// leads to handleEvent(context, 42, 5).
		if (intent.getExtras() != null && intent.getExtras().getInt(POLYGON_ENTERED_VENUE_ID, -1) != -1) {
			final int venueId = intent.getExtras().getInt(POLYGON_ENTERED_VENUE_ID, -1);
			L.d(TAG, "TRANSITION_ENTER_POLYGON");
			handleEvent(applicationContext, venueId, TRANSITION_ENTER_POLYGON);
		} else if (isGeofenceEvent(intent)) {
			GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
			int geofenceTransition = geofencingEvent.getGeofenceTransition();

			// Entering a circular geofence posts nothing by itself; it only starts polygon
			// monitoring of the cached venue's locations, and entry content is handled only on the
			// polygon-entry path above.
			if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
				L.d(TAG, "GEOFENCE_TRANSITION_ENTER");
				for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
					String requestId = geofence.getRequestId();
					try {
						// Request IDs are parsed as numeric venue IDs; a non-numeric ID such as
						// "abc" throws NumberFormatException, which is printed, and that geofence
						// is skipped while the loop goes on with the rest.
						int geofenceId = Integer.parseInt(requestId);
						RestVelridexVenue cachedVenue = VelridexSettings.getInstance(applicationContext)
							.getCachedVenue(applicationContext, geofenceId);
						// Without a cached venue there are no polygon locations to monitor, so
						// this geofence entry is dropped.
						if (cachedVenue != null) HelpersLocationHelper.addPolygonToMonitoring(applicationContext, geofenceId, cachedVenue.getLocations(),  Geofence.GEOFENCE_TRANSITION_ENTER);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
				L.d(TAG, "GEOFENCE_TRANSITION_EXIT");
				for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
					String requestId = geofence.getRequestId();
					try {
						int geofenceId = Integer.parseInt(requestId);
						// Exit undoes what entry set up: polygon monitoring for the venue is
						// removed first, then exit-activated content is handled.
						HelpersLocationHelper.removePolygonFromMonitoring(applicationContext, geofenceId);
						handleEvent(applicationContext, geofenceId, Geofence.GEOFENCE_TRANSITION_EXIT);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Reached for intents with no venue_id that either are not geofencing events or carry
			// a geofencing error code.
			L.e(TAG,"onReceive: Not a geofence event: " + intent);
		}
	}
    /**
     * Tells in-process listeners about every handled transition through LocalBroadcastManager; the
     * code (5 for polygon entry, 2 for exit) travels as the int extra "locationupdatemessage".
     */
    private void sendLocationUpdate(Context applicationContext, int geofenceTransition) {
		L.d("sendLocationUpdate","event-location-updated");


        Intent intent = new Intent("event-location-updated");
        // You can also include some extra data.
        intent.putExtra("locationupdatemessage", geofenceTransition);
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
    }

	/**
	 * Runs for a polygon entry (5) or a geofence exit (2). Each payload and survey of each cached
	 * event is checked in turn. Items already handled are skipped, activation is read from the
	 * item's cached JSON, and a notification launches only when that activation fits the
	 * transition and now lies inside the item's window. The local broadcast at the end is sent
	 * even when the venue is not cached.
	 */
	private void handleEvent(Context applicationContext, int venueId, int transition){
		VelridexSettings settings = VelridexSettings.getInstance(applicationContext);
		RestVelridexVenue cachedVenue = settings.getCachedVenue(applicationContext, venueId);
		if (cachedVenue!=null){

			for (RestVelridexVenue.Event e : cachedVenue.getEvents()) {
				// Events are re-read from the settings cache by ID, so the payload and survey
				// lists come from the cached event rather than the venue object.
				RestVelridexVenue.Event cachedEvent = settings.getCachedEvent(applicationContext, e.getId());
				//handle payloads
				List<RestVelridexPayload> eventPayloads = cachedEvent.getPayloads();
				for (RestVelridexPayload p : eventPayloads){
					// Payloads already activated or triggered are skipped, so a repeat visit does
					// not notify again once the server has confirmed activation.
					if (!isPayloadActivated(applicationContext, p.getId())){
						String payloadJson = settings.getCachedPayloadJson(applicationContext, p.getId());
						// Activation is taken from the full cached payload JSON, while the date
						// window is checked on the event's own payload entry p.
						RestVelridexPayload payload = RestVelridexRetrofitController.GSON.fromJson(payloadJson, RestVelridexPayload.class);
						RestVelridexVenue.Activation activation = payload.getActivation();
						if (compareActivation(activation,transition)&&checkPayloadValidation(cachedEvent,p)){
							launchPayloadNotification(applicationContext,p.getId());
						}
					}
				}


				//handling surveys
				List<RestVelridexSurvey> eventSurveys = cachedEvent.getSurveys();
				for (RestVelridexSurvey survey : eventSurveys){
					// Surveys whose stored state is anything other than idle are skipped.
					if (!isSurveyPosted(applicationContext, survey.getId())){
						String jsonSurvey = settings.getCachedSurveyJson(applicationContext, survey.getId());
						RestVelridexSurvey postedSurvey = RestVelridexRetrofitController.GSON.fromJson(jsonSurvey, RestVelridexSurvey.class);
						RestVelridexVenue.Activation activation = postedSurvey.getActivation();
						if (compareActivation(activation,transition)&&checkSurveyValidation(cachedEvent,survey)){
							launchSurveyNotification(applicationContext,survey.getId());
						}
					}
				}
			}
		}
		sendLocationUpdate(applicationContext,transition);
	}

	/**
	 * Returns true only while now is strictly after the start and strictly before the end; both
	 * activation branches apply the same test. Example: start 10:00 and end 12:00 give true at
	 * 11:00 and false at exactly 12:00, because after() is strict.
	 */
	private boolean checkPayloadValidation(RestVelridexVenue.Event event,RestVelridexPayload eventPayload){
		Date currentDate = new Date();
		if (eventPayload.getActivation()==ON_ENTER || eventPayload.getActivation()==ON_EXIT){
			event.getStartTime().compareTo(eventPayload.getStartTime());
			if (eventPayload.getStartTime().before(currentDate) && eventPayload.getEndTime().after(currentDate))
				return true;
		}else{
			//check the dates for the payloads
			if (eventPayload.getStartTime().before(currentDate) && eventPayload.getEndTime().after(currentDate))
				return true;
		}
		return false;
	}
	/**
	 * Applies the same strict start/end window test as checkPayloadValidation, to a survey; the
	 * event argument is not consulted.
	 */
	private boolean checkSurveyValidation(RestVelridexVenue.Event event,RestVelridexSurvey eventSurvey){
		Date currentDate = new Date();
		if (eventSurvey.getActivation()==ON_ENTER || eventSurvey.getActivation()==ON_EXIT){
			//survey in range
			if (eventSurvey.getStartTime().before(currentDate) && eventSurvey.getEndTime().after(currentDate))
				return true;
		}else{
			//check the dates for the surveys
			if (eventSurvey.getStartTime().before(currentDate) && eventSurvey.getEndTime().after(currentDate))
				return true;
		}
		return false;
	}
	/**
	 * ON_ENTER and CUSTOM fire on polygon entry (5) and ON_EXIT on geofence exit (2); every other
	 * pair gives false, including any activation with the raw geofence enter code 1. Example:
	 * ON_EXIT with 5 gives false.
	 */
	private boolean compareActivation(RestVelridexVenue.Activation activation, int gfTransition){
		if ((activation==ON_ENTER && gfTransition==TRANSITION_ENTER_POLYGON)
		|| (activation==ON_EXIT && gfTransition==Geofence.GEOFENCE_TRANSITION_EXIT)
		|| (activation==CUSTOM && gfTransition==TRANSITION_ENTER_POLYGON))
			return true;
		return false;
	}

	/**
	 * An intent counts as a geofence event only when GeofencingEvent.fromIntent yields an event
	 * whose error code is -1.
	 */
	private boolean isGeofenceEvent(Intent intent) {
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		if (geofencingEvent == null) {
			return false;
		}
		int errorCode = geofencingEvent.getErrorCode();
		// -1 means the geofencing event carries no error
		if (errorCode != -1) {
			// Known geofence status codes are logged by name and any other code is ignored
			// silently; every error code makes the method return false.
			switch (errorCode) {
				case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
					L.e(TAG, "isGeofenceEvent: GEOFENCE_NOT_AVAILABLE");
					break;
				case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
					L.e(TAG, "isGeofenceEvent: GEOFENCE_TOO_MANY_GEOFENCES");
					break;
				case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
					L.e(TAG, "isGeofenceEvent: GEOFENCE_TOO_MANY_PENDING_INTENTS");
					break;
				default:
					break;
			}
			return false;
		} else {
			L.d(TAG, "isGeofenceEvent: geofencing event has no error");
			return true;
		}
	}

	/**
	 * A survey counts as posted once its stored state is not idle, which keeps handleEvent from
	 * offering it again.
	 */
	private boolean isSurveyPosted(Context context, int surveyId) {
		return VelridexSettings.getInstance(context).isSurveyStateNotIdle(context, surveyId);
	}

	/**
	 * Either flag blocks a new notification for the payload.
	 */
	private boolean isPayloadActivated(Context context, int payloadId) {
		return VelridexSettings.getInstance(context).isPayloadActivated(context, payloadId)
			|| VelridexSettings.getInstance(context).isPayloadTriggered(context, payloadId);
	}

	/**
	 * Builds a tap intent suited to the payload's content type and posts it. Returns with no
	 * effect when notifications are disallowed or the payload has no content object. If a type
	 * check fails (empty URL or message), nothing is posted, but onEnterExitPayload still reports
	 * activation, so the payload becomes triggered once the server accepts.
	 */
	private void launchPayloadNotification(Context applicationContext, int payloadId) {
		VelridexSettings settings = VelridexSettings.getInstance(applicationContext);
		if (!settings.isNotificationAllowed())
			return;

		String payloadJson = settings.getCachedPayloadJson(applicationContext, payloadId);
		RestVelridexPayload payload = RestVelridexRetrofitController.GSON.fromJson(payloadJson, RestVelridexPayload.class);
		RestVelridexPayload.Payload contentPayload = payload.getPayload();
		if (contentPayload == null) {
			L.e(TAG, "launchPayloadNotification: Payload Object is NULL!!");
			return;
		}
		PayloadAction payloadAction = null;

		String ctaLabel = contentPayload.getData() != null ? contentPayload.getData().getCtaLabel() : null;
		String ctaDeepLink = contentPayload.getData() != null ? contentPayload.getData().getCtaDeepLink() : null;
		// A call-to-action is attached only when a deep link is present; its label may still be
		// null.
		if (ctaDeepLink!=null) {
			payloadAction = new PayloadAction();
			payloadAction.setCtaLabel(ctaLabel);
			payloadAction.setCtaDeepLink(ctaDeepLink);

		}

		// With no data object the message is empty, so a MESSAGE payload is rejected below.
		String message = contentPayload.getData() != null
			? contentPayload.getData().getMessage()
			: "";
		String title = payload != null ? payload.getName() : "";
		Intent notificationIntent = null;

		// Each case opens a different activity and copies the fields it shows as extras; an
		// unknown type leaves notificationIntent null, so nothing is posted.
		switch (contentPayload.getType()) {
			case VIDEO:
				String videoUrl = contentPayload.getData() != null
					? contentPayload.getData().getUrl()
					: "";
				if (!TextUtils.isEmpty(videoUrl)) {
					int len = videoUrl.length();
					notificationIntent = new Intent(applicationContext, ViewsVideoPayloadActivity.class);

					/*Checking the url for the video upload type.*/
					if(videoUrl.toLowerCase().endsWith("mp4") || videoUrl.toLowerCase().endsWith("mov")){
						// Last three characters of the URL, used only for the log line; "clip.MP4"
						// gives "MP4", and the lowercase match means such upper-case suffixes also
						// select the custom video activity.
						String data = videoUrl.substring(len -3, len);
						L.e(TAG, "Video URL is type of video upload:    " + data );
						notificationIntent = new Intent(applicationContext,ViewsCustomVideoPayloadActivity.class);
					}

					notificationIntent.putExtra(PAYLOAD_ID, payloadId);
					notificationIntent.putExtra("message", message);
					notificationIntent.putExtra("title", title);
					notificationIntent.putExtra("video_url", videoUrl);
					addActions(payloadAction, notificationIntent);
				} else {
					L.e(TAG, "Video URL is Empty!");
				}
				break;
			case AUDIO:
				String audioUrl = contentPayload.getData() != null
					? contentPayload.getData().getUrl()
					: "";
				String audioName = contentPayload.getData() != null
					? contentPayload.getData().getMessage()
					: "";
				// Audio needs both a URL and a non-empty message, which is passed as audio_name.
				if (!TextUtils.isEmpty(audioUrl) && !TextUtils.isEmpty(audioName)) {
					notificationIntent = new Intent(applicationContext, ViewsAudioPayloadActivity.class);
					notificationIntent.putExtra(PAYLOAD_ID, payloadId);
					notificationIntent.putExtra("audio_url", audioUrl);
					notificationIntent.putExtra("message", message);
					notificationIntent.putExtra("title", title);
					notificationIntent.putExtra("audio_name", audioName);
					addActions(payloadAction, notificationIntent);
				} else {
					L.e(TAG, "Audio URL is Empty!");
				}
				break;
			case IMAGE:
				String imageUrl = contentPayload.getData() != null
					? contentPayload.getData().getUrl()
					: "";
				if (!TextUtils.isEmpty(imageUrl)) {
					notificationIntent = new Intent(applicationContext, ViewsImagePayloadActivity.class);
					notificationIntent.putExtra(PAYLOAD_ID, payloadId);
					notificationIntent.putExtra("image_url", imageUrl);
					notificationIntent.putExtra("message", message);
					notificationIntent.putExtra("title", title);
					addActions(payloadAction, notificationIntent);
				} else {
					L.e(TAG, "Image URL is Empty!");
				}
				break;
			case MESSAGE:
				// MESSAGE payloads need only a non-empty message.
				if (!TextUtils.isEmpty(message)) {
					notificationIntent = new Intent(applicationContext, ViewsMessagePayloadActivity.class);
					notificationIntent.putExtra(PAYLOAD_ID, payloadId);
					notificationIntent.putExtra("message", message);
					notificationIntent.putExtra("title", title);
					addActions(payloadAction, notificationIntent);
				} else {
					L.e(TAG, "Message is Empty!");
				}
				break;
			default:
				break;
		}

		if (notificationIntent != null) {
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The payload ID as request code gives each payload its own PendingIntent;
			// FLAG_UPDATE_CURRENT replaces its extras when the same payload is shown again, and
			// FLAG_IMMUTABLE stops others from filling in fields.
			PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, payloadId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			launchNotification(applicationContext, pendingIntent, payloadId, title, message, payloadAction);
			L.d(TAG, "Notification launched for Payload w/ ID = " + payloadId);
		}
		onEnterExitPayload(applicationContext, payloadId);
	}

	/**
	 * Fetches the survey from the server instead of the cache; on success it caches the survey and
	 * posts the notification, and on failure nothing is shown. The cache write happens only when
	 * notifications are allowed.
	 */
	private void launchSurveyNotification(final Context applicationContext, final int surveyId
	) {
		counter++;
		L.d("COUNTER:______",": " + counter);

		VelridexSdk.getSurveyById(surveyId, new RestSurveyCallback() {
			@Override
			public void onSuccess(RestVelridexSurvey survey) {
				boolean notificationAllowed = VelridexSettings.getInstance(applicationContext).isNotificationAllowed();
				L.d(TAG, "onSuccess: Successfully acquired Survey. Will serve cache next call.");
				if (!notificationAllowed) return;
				String surveyJson = RestVelridexRetrofitController.GSON.toJson(survey);
				VelridexSettings.getInstance(applicationContext).cacheSurveyJson(applicationContext, surveyId, surveyJson);
				PayloadAction payloadAction = null;
				String ctaLabel = survey.getCtaLabel();
				String ctaDeepLink = survey.getCtaDeepLink();
				if (ctaDeepLink!=null) {
					payloadAction = new PayloadAction();
					payloadAction.setCtaLabel(ctaLabel);
					payloadAction.setCtaDeepLink(ctaDeepLink);
				}

				String end = survey.getClosingMessage();
				Intent notificationIntent = new Intent(applicationContext, getSurveyActivityClass());
				final Bundle bundle = new Bundle();
				// The survey ID goes both into a bundle and into a direct extra under the same key
				// "SurveyId", so either read path gets the same int.
				bundle.putInt("SurveyId", surveyId);
				notificationIntent.putExtras(bundle);
				notificationIntent.putExtra("SurveyId", surveyId);
				addActions(payloadAction, notificationIntent);
				notificationIntent.putExtra("closingMessage", end);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, surveyId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// Survey title becomes the notification title and survey name its text; no action
				// button is passed, though the CTA extras were added to the tap intent. Survey and
				// payload IDs both serve as notification IDs, so equal numbers replace each
				// other's notification.
				launchNotification(applicationContext, pendingIntent, surveyId, survey.getTitle(), survey.getName(), null);

				L.d(TAG, "Notification launched for Survey w/ ID = " + surveyId);
				onEnterExitSurvey(applicationContext, surveyId);

			}
			@Override
			public void onFailure(Call<RestVelridexSurvey> call, Throwable t) {
				L.e(TAG, "onFailure: getSurveyById w/ id = " + surveyId);
			}
		});
	}
	/**
	 * Copies the call-to-action into the activity intent only for a non-null action with a
	 * non-empty deep link.
	 */
	private void addActions(PayloadAction payloadAction, Intent intent){
		if (payloadAction!=null) {
			if (!payloadAction.getCtaDeepLink().isEmpty()) {
				intent.putExtra("CTA_DEEP_LINK", payloadAction.getCtaDeepLink());
				intent.putExtra("CTA_DEEP_LABEL", payloadAction.getCtaLabel());
			}
		}
	}

	/**
	 * Reports the survey to the server once; the local triggered flag is saved only on success, so
	 * a failed request leaves the survey to be reported on a later call.
	 */
	private void onEnterExitSurvey(final Context applicationContext, final int surveyId) {
		if (VelridexSettings.getInstance(applicationContext).isSurveyTriggered(applicationContext, surveyId)) return;
		RestVelridexActivatePayload activateSurvey = new RestVelridexActivatePayload();
		activateSurvey.setActivationTime(new Date());
		activateSurvey.setActioned(false);
		VelridexSdk.activateSurvey(surveyId, activateSurvey, new RestResultCallback() {
			@Override
			public void onSuccess(RestVelridexResult obj) {

				VelridexSettings.getInstance(applicationContext).saveTriggeredSurvey(applicationContext, surveyId);
				L.d(TAG, "onSuccess: successfully actioned payload.");
			}

			@Override
			public void onFailure(Call<RestVelridexResult> call, Throwable t) {
				L.e(TAG, "onFailure: failed to actioned payload.");
			}
		});
	}

	/**
	 * Posts one notification under id, so a newer notification with the same id replaces the older
	 * one.
	 */
	private void launchNotification(final Context applicationContext,
									PendingIntent pendingIntent,
									int id,
									final String title,
									final String message,
									PayloadAction payloadAction
	) {
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Bitmap largeIconBitmap = null;
		int smallIcon = 0;
		int smallWhiteIcon = 0;
		ApplicationInfo velridexInfo = null;
		try {
			velridexInfo = applicationContext.getPackageManager()
				.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Icons come from the host app's manifest meta-data keys large_icon, small_icon and
		// small_white_icon; a missing key reads as 0, which leads to the SDK's own drawables
		// below.
		if (velridexInfo != null && velridexInfo.metaData != null) {
			int largeIcon = velridexInfo.metaData.getInt("large_icon");
			largeIconBitmap = BitmapFactory.decodeResource(applicationContext.getResources(), largeIcon);
			smallIcon = velridexInfo.metaData.getInt("small_icon");
			smallWhiteIcon = velridexInfo.metaData.getInt("small_white_icon");
		}


		// The vibration pattern waits 500 ms, vibrates 500, pauses 500, vibrates 500; auto-cancel
		// removes the notification once tapped.
		NotificationCompat.Builder notificationBuilder = new
				NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(getNotificationIcon(smallIcon, smallWhiteIcon))
			.setLargeIcon(largeIconBitmap == null
				? BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.tech_velridex_sdk_velridex)
				: largeIconBitmap)
			.setAutoCancel(true)
			.setSound(defaultSoundUri)
			.setVibrate(new long[]{500,500,500,500})
			.setContentIntent(pendingIntent)
			.setContentTitle(title)
			.setContentText(message)
			.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		// A CTA button is added only for a non-empty deep link; it broadcasts the link and the ID
		// to ActionReceiver.
		if (payloadAction!=null) {
			if (!payloadAction.getCtaDeepLink().isEmpty()) {
				Intent ctaIntent = new Intent(applicationContext, ActionReceiver.class);
				ctaIntent.putExtra("CTA_DEEP_LINK", payloadAction.getCtaDeepLink());
				ctaIntent.putExtra("PAYLOAD_ID", id);
				ctaIntent.setData(Uri.parse(payloadAction.getCtaDeepLink()));
				// Request code is 0 for every CTA, so the link set as data is what keeps
				// PendingIntents for different links apart; notifications sharing a link share
				// one, and FLAG_UPDATE_CURRENT leaves it with the latest PAYLOAD_ID.
				PendingIntent ctaPendingIntent = PendingIntent.getBroadcast(applicationContext, 0, ctaIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				notificationBuilder.addAction(R.drawable.tech_velridex_sdk_payload_activated, payloadAction.getCtaLabel(), ctaPendingIntent);
			}
		}
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(applicationContext);
		notificationManagerCompat.notify(id, notificationBuilder.build());
		// The count rises for each posted notification, payload or survey.
		VelridexSettings.getInstance(applicationContext).incrementCurrentNotificationCount();

	}

	/**
	 * On API 21 and later the white small icon is used, falling back to the SDK icon when the app
	 * supplies none (0); older versions use the colored small icon or the SDK logo.
	 */
	private int getNotificationIcon(int smallIcon, int smallWhiteIcon) {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

		if (useWhiteIcon) {
			return smallWhiteIcon == 0 ? R.drawable.tech_velridex_sdk_velridex_icon : smallWhiteIcon;
		} else {
			return smallIcon == 0 ? R.drawable.tech_velridex_sdk_velridex : smallIcon;
		}
	}

	/**
	 * Reports the payload to the server once, as onEnterExitSurvey does for surveys; the triggered
	 * flag saved on success is what isPayloadActivated checks, so handleEvent then skips this
	 * payload.
	 */
	private void onEnterExitPayload(final Context applicationContext, final int payloadId) {
		if (VelridexSettings.getInstance(applicationContext).isPayloadTriggered(applicationContext, payloadId)) return;
		RestVelridexActivatePayload activatePayload = new RestVelridexActivatePayload();
		activatePayload.setActivationTime(new Date());
		activatePayload.setActioned(false);
		VelridexSdk.activatePayload(payloadId, activatePayload, new RestPayloadCallback() {
			@Override
			public void onSuccess(RestVelridexPayload obj) {
				VelridexSettings.getInstance(applicationContext).saveTriggeredPayload(applicationContext, payloadId);
				L.d(TAG, "onSuccess: successfully activated payload.");
			}

			@Override
			public void onFailure(Call<RestVelridexPayload> call, Throwable t) {
				L.e(TAG, "onFailure: failed to activate payload.");
			}
		});
	}

	/**
	 * Channel for every notification built here; on Android 8.0 and later a notification is shown
	 * only if a channel with this ID exists.
	 */
	private final String
		NOTIFICATION_CHANNEL_ID = "fcm_default_channel";
	/**
	 * Activity opened by survey notifications; a subclass can override this to open a different
	 * one.
	 */
	protected Class getSurveyActivityClass() {
		return ViewsSurveyActivity.class;
	}

}
