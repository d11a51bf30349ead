/*
 * Runs as a foreground service that downloads all organizations (networks) and their locations,
 * caches both, then fetches the user's record to find the networks the user accepted. onCreate
 * posts the foreground notification. onStartCommand begins the chain: fetchOrganizations, then
 * storeOrganizations, which caches everything and then keeps only non-private networks in memory,
 * then fetchAcceptedNetworks, then applyAcceptedNetworks. The fields networks and acceptedNetworks
 * carry state between these callbacks. applyAcceptedNetworks does nothing to them unless
 * storeOrganizations has filled networks first.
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

import lanvivel.commons.model.server.AngelNetwork;
import lanvivel.commons.model.server.AngelNetworkAcceptedModel;
import lanvivel.commons.model.server.AngelNetworkLocation;
import lanvivel.commons.model.server.AngelNetworksApiResponse;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AcceptedNetworksData;
import unnamed.ApiResponse2;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.Logger;
import unnamed.R;
import unnamed.RequestManager;

public class AngelNetworkRetrieveService extends Service {
	private static final String serviceTag = AngelNetworkRetrieveService.class.getName();

	/**
	 * Rebuilt by applyAcceptedNetworks; it holds the same objects found in networks, plus accepted
	 * private networks.
	 */
	ArrayList<AngelNetwork> acceptedNetworks = new ArrayList<>();
	private ArrayList<AngelNetworkLocation> locations;
	/**
	 * After storeOrganizations this holds only non-private networks. applyAcceptedNetworks appends
	 * private networks that the user accepted.
	 */
	private ArrayList<AngelNetwork> networks;
	private ArrayList<AngelNetwork> excludedNetworks;
	private NotificationManager notificationManager;
	Gson gson = new Gson();
	String userId;

	@Override
	public void onCreate() {
		super.onCreate();

		// The service enters the foreground as soon as it is created, before any request is sent.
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

		// From API 26 a notification needs a channel. Creating a channel whose id already exists
		// does not make a second one.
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


			// Notification id 1 and this channel id are also used by the other retrieve services
			// in this package.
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
		// A missing preference reads as the empty string.
		userId = PreferenceHelper.getString(getApplicationContext(), PrefKey.USER_ID, "");
		// Here an empty id is only logged and the fetch still runs; the organization URL does not
		// include it.
		if (AppUtils.isNullOrEmpty(userId)) {
			Logger.log(serviceTag, "Fetch Nominee service, ignoring as User Id in preference is empty");
		}

		fetchOrganizations();
		// START_STICKY lets the system restart the service after it is killed. The intent is not
		// read, so a restart with a null intent still works.
		return Service.START_STICKY;
	}

	private void fetchOrganizations() {
		String apiurl = RequestManager.getInstance().getApiUrl("getallorganization");
		ApiRequest apiRequest = new ApiRequest(Request.Method.GET, apiurl, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						handleResponse(response);
					}

					public void handleResponse(JSONObject response) {
						if (null != response) {

							AngelNetworksApiResponse networksResponse = gson.fromJson(response.toString(), AngelNetworksApiResponse.class);
							storeOrganizations(networksResponse);
						}
						// This is reached for any response, null or not; the error listener stops
						// the service too. It runs right after storeOrganizations has queued the
						// accepted-networks request, so that request may still be pending.
						stopSelf();
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.log(serviceTag, "volley Error : " + error.toString());
				stopSelf();
			}
		}
		);
		RequestManager.getInstance().addToRequestQueue(apiRequest);
	}

	private void storeOrganizations(AngelNetworksApiResponse angelNetworksApiResponse) {
		networks = (ArrayList<AngelNetwork>) angelNetworksApiResponse.getData().getNetworks();
		locations = (ArrayList<AngelNetworkLocation>) angelNetworksApiResponse.getData().getLocations();

		// Both lists are cached before private networks are filtered out, so the cache holds
		// private networks as well.
		AppPreferences.saveAngelNetworks(getApplicationContext(), networks);
		AppPreferences.saveAngelNetworkLocations(getApplicationContext(), locations);

		excludedNetworks = new ArrayList<>();

		// Private networks are collected first and removed afterwards, because removing from the
		// list while iterating over it would throw ConcurrentModificationException.
		for (AngelNetwork e : networks
		) {
			if (e.isPrivate()) {
				excludedNetworks.add(e);
			}
		}

		networks.removeAll(excludedNetworks);

		fetchAcceptedNetworks();

	}


	private void fetchAcceptedNetworks() {
		// This URL takes the id from AppPreferences, not from the userId field read in
		// onStartCommand.
		String apiurl1 = RequestManager.getInstance().getApiUrl("users/" + AppPreferences.getUserId(getApplicationContext()));

		ApiRequest apiRequest1 = new ApiRequest(Request.Method.GET, apiurl1, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						handleResponse(response);
					}

					public void handleResponse(JSONObject response) {

						if (null != response) {
							// The TypeToken keeps the generic type so that Gson can build the
							// AcceptedNetworksData payload.
							ApiResponse2<AcceptedNetworksData> userResponse = gson.fromJson(response.toString(), new TypeToken<ApiResponse2<AcceptedNetworksData>>() {}.getType());

							// A response without data changes nothing and caches nothing.
							if (null != userResponse.getData()) {
								applyAcceptedNetworks(userResponse.getData());
							}

						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.log(serviceTag, "volley Error : " + error.toString());
			}
		}
		);
		apiRequest1.setTag(serviceTag);
		RequestManager.getInstance().addToRequestQueue(apiRequest1);
	}

	private void applyAcceptedNetworks(AcceptedNetworksData angelNetworksAllApiResponse) {
		// Cleared first so that a repeated response does not duplicate entries.
		acceptedNetworks.clear();

		// networks is null only if storeOrganizations never ran. In that case nothing is cached
		// and the accepted list stays empty.
		if (null != networks) {
			AppPreferences.saveAcceptedNetworksData(getApplicationContext(), angelNetworksAllApiResponse);

			// Example: networks holds public A(1) and B(2), and the user accepted A(1) and private
			// P(7). The result is acceptedNetworks = [A, P] and networks = [A, B, P]. An accepted
			// network that has no match and is not private is dropped.
			if (angelNetworksAllApiResponse.getAcceptedNetworks() != null && angelNetworksAllApiResponse.getAcceptedNetworks().size() != 0) {
				for (AngelNetworkAcceptedModel aan : angelNetworksAllApiResponse.getAcceptedNetworks()
				) {
					AngelNetwork angelNetwork = findMatchingNetwork(aan);
					if (angelNetwork != null) {
						acceptedNetworks.add(angelNetwork);
					} else {
						if (aan.getNetwork().isPrivate()) {
							acceptedNetworks.add(aan.getNetwork());
							networks.add(aan.getNetwork());
						}
					}
				}
			}

		}
	}

	/**
	 * A linear scan of the filtered list that returns the first network with the same id, or null
	 * if there is none.
	 */
	private AngelNetwork findMatchingNetwork(AngelNetworkAcceptedModel aan) {
		for (AngelNetwork e : networks
		) {
			if (e.getId() == aan.getNetwork().getId()) {
				return e;
			}
		}
		return null;
	}


}
