/*
 * Runs as a foreground service that fetches the user's nominees once per start command. It caches
 * them in AppPreferences and posts the list itself on the event bus. onStartCommand needs a stored
 * user id before it calls fetchNominees. Every response or error path ends in stopSelf, so the
 * service lives only while its single request is pending.
 */
package lanvivel.commons.userdata;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.model.server.MyNomineeModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse2;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.EventBus;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.Logger;
import unnamed.R;
import unnamed.RequestManager;

public class MyNomineessRetrieveService extends Service {
	/**
	 * Used only as the log tag; the request itself carries no tag.
	 */
	private static final String serviceTag = MyNomineessRetrieveService.class.getName();


	Gson gson = new Gson();
	String userId;
	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// The notification is posted on creation, before onStartCommand sends any request.
		startForegroundNotification();
	}

	@Override

	public IBinder onBind(Intent intent) {
		return null;
	}

	private void startForegroundNotification() {

		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = "TitanWeNotificationCannel";

			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.titan_notification_fg_msg), importance);


			notificationManager.createNotificationChannel(notificationChannel);

			Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);

			Notification notification = builder.setContentTitle(getString(R.string.app_name))
					.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_titanwe))
					.setContentIntent(AppUtils.createSplashPendingIntent(this))
					.setSmallIcon(R.drawable.notificat)
					.setContentText(getString(R.string.titan_notification_fg_msg))
					.setAutoCancel(true).build();


			startForeground(1, notification);
		} else {
			Notification notification = new Notification.Builder(this)
					.setContentTitle(getString(R.string.app_name))
					.setContentIntent(AppUtils.createSplashPendingIntent(this))
					.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_titanwe))
					.setContentText(getString(R.string.titan_notification_fg_msg))
					.setSmallIcon(R.drawable.notificat)
					.setAutoCancel(true)
					.build();

			startForeground(1, notification);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing preference reads as the empty string, which fails the check below.
		userId = PreferenceHelper.getString(getApplicationContext(), PrefKey.USER_ID, "");
		if (AppUtils.isNullOrEmpty(userId)) {
			// Without a stored id there is no path prefix, so the fetch is skipped and the
			// service stops.
			Logger.log(serviceTag, "Fetch Nominee service, ignoring as User Id in preference is empty");
			stopSelf();
			return Service.START_NOT_STICKY;
		}

		fetchNominees();
		// START_STICKY lets the system restart the service, which then fetches again.
		return Service.START_STICKY;
	}

	private void fetchNominees() {

		// The API_CALL event comes before the request; the error paths log API_ERROR with the same
		// labels.
		AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "getNominees", "fetch_my_nominees", "service");

		// The user id is the path prefix; an id of "42" gives "42/usernominees".
		String apiurl = RequestManager.getInstance().getApiUrl(userId + "/usernominees");
		ApiRequest apiRequest = new ApiRequest(Request.Method.GET, apiurl, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handleResponse(response);
			}

			public void handleResponse(JSONObject response) {
				if (null != response) {
					handleNominees(response);

				} else {
					// A null body takes the error path and stops the service without touching the
					// cache.
					handleError("Server returned null as response");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "getNominees" + error.toString(), "fetch_my_nominees", "service");
				handleError("volley Error : " + error.toString());
			}
		}
		);
		// The shared retry policy may resend the request before the error listener is called.
		apiRequest.setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
		RequestManager.getInstance().addToRequestQueue(apiRequest);
	}

	private void handleNominees(JSONObject response) {
		Logger.log(serviceTag, response.toString());
		// The TypeToken lets Gson build MyNomineeModel elements instead of generic maps.
		ApiResponse2<List<MyNomineeModel>> apiResponse2 = gson.fromJson(response.toString(), new TypeToken<ApiResponse2<List<MyNomineeModel>>>() {
		}.getType());
		// Gson's default List implementation is ArrayList, which the cast relies on.
		ArrayList<MyNomineeModel> nominees = (ArrayList<MyNomineeModel>) apiResponse2.getData();

		// Missing data becomes an empty list, so the saved and posted value is never null.
		if (null == nominees) {
			nominees = new ArrayList<>();
		}
		AppPreferences.saveNominees(getApplicationContext(), nominees);
		// The bare ArrayList is the event, so subscribers must accept an ArrayList parameter to
		// receive it.
		EventBus.getInstance().getBus().post(nominees);
		stopSelf();
	}

	private void handleError(String msg) {

		AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "getNominees" + msg.toString(), "fetch_my_nominees", "service");

		// Unlike the invitees service, the message goes only to analytics and is not written to
		// the log.
		stopSelf();
	}
}
