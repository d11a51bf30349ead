/*
 * Shows the user's surroundings on a Google map, with markers for nearby people fetched from a
 * server and guardian counts read from AppPreferences. onCreateView wires the views and requests
 * the map. onMapReady centres on the last location and sends the first nearby-users request, and
 * each later location update moves the bound circle and camera and sends another. Each response
 * replaces mNearByUsers, and updateMapMarkers redraws the markers, counts users inside the bound
 * circle, updates the texts and places or moves the user's own avatar marker. onStart clears the
 * map state, onStop stops location updates and onDestroyView cancels queued requests.
 */
package com.lanvivel.android.clove.ui.dashboard;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvaria.android.titanwe.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ApiRequest;
import unnamed.BaseFragment;
import unnamed.ImageLoader;
import unnamed.LocationHelper;
import unnamed.LocationMode;
import unnamed.Logger;
import unnamed.Navigator;
import unnamed.RequestManager;

public class CloveDashboardMapFragment extends BaseFragment implements LocationListener, OnMapReadyCallback {

    private static final String TAG = "CloveDashboardMapFragment";

    private View mAngelsButton;
    private View mGuardianButton;
    private GoogleMap mMap;
    /**
     * Last location used for the user's marker; onMapReady and onLocationChanged both set it
     * before requesting nearby users, so updateMapMarkers can read it.
     */
    Location mLastKnownLocation;
    private TextView mCountOfUsersTextView;
    private TextView mGuardiansPendingBigMessageTv;
    private BitmapDescriptor safetyContactIcon;
    private BitmapDescriptor guardiaIcon;
    Gson gson = new Gson();
    /**
     * Null until the first response arrives; loadNearbyUsers uses that to show the progress bar
     * only for the first request.
     */
    ArrayList<NearbyUser> mNearByUsers;
    /**
     * Created on the first location update after the map exists; null means not yet created, and
     * onStart resets it to null.
     */
    Circle mBoundCircle;
    private LatLngBounds mCurrentMapBounds;
    private ProgressBar mProgressBar;
    /**
     * Non-null once the user's own marker exists; updateUserMarker uses it to decide between
     * creating and moving the marker.
     */
    MarkerOptions mUserPositionMarkerOptions;
    /**
     * -1 means no level has been chosen yet; onLocationChanged then uses 15.
     */
    float mCurrentUserDefinedZoomLevel = -1;
    /**
     * Reset to zero and recounted on every marker refresh.
     */
    int mUsersInsideBoundCircle = 0;

    /**
     * Nearby-user markers kept so the next refresh can remove them before adding new ones.
     */
    ArrayList<Marker> mCurrentMarkers = new ArrayList<>();


    /**
     * Initial bound-circle radius in metres (10 km); the camera listener replaces it on the first
     * camera change.
     */
    private static final double DEFAULT_RADIUS_BOUND_CIRCLE = 10 * 1000;
    private DashboardFragmentInteractionListener mListener;
    private static final int NUMBER_OF_RESULTS = 1;

    private View[] mCloverIconViews;

    /**
     * View ids for the clover icons, read in order into mCloverIconViews.
     */
    private final int[] mCloverIcons = new int[]{
            R.id.dashboard_map_clover_icon_1,
            R.id.dashboard_map_clover_icon_2,
            R.id.dashboard_map_clover_icon_3,
            R.id.dashboard_map_clover_icon_4,
            R.id.dashboard_map_clover_icon_5,
            R.id.dashboard_map_clover_icon_6,
            R.id.dashboard_map_clover_icon_7,
            R.id.dashboard_map_clover_icon_8,
            R.id.dashboard_map_clover_icon_9,
            R.id.dashboard_map_clover_icon_10
    };
    private static final int NUMBER_OF_CLOVER_ICONS_ON_MAP = 10;
    private Marker mMyMarker;
    private TextView mNumberOfClovers;
    private TextView mGuardiansAcceptedPendingMsgTv;
    private int mNumberOfGuardiansPending;
    private int mNumberOfGuardiansAccepted;

    public CloveDashboardMapFragment() {
        // The array is sized by NUMBER_OF_CLOVER_ICONS_ON_MAP; onCreateView fills it from
        // mCloverIcons.
        mCloverIconViews = new View[NUMBER_OF_CLOVER_ICONS_ON_MAP];
    }


    public static CloveDashboardMapFragment newInstance() {
        return new CloveDashboardMapFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_dashboard_safety_map, container, false);

        // The map is a child fragment declared in the layout; if it is absent, onMapReady never
        // runs and mMap stays null, so marker updates return early.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.dashboard_map_fragment);

        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        mProgressBar = (ProgressBar) mView.findViewById(R.id.dashboard_map_progress_bar);

        mCountOfUsersTextView = (TextView) mView.findViewById(R.id.dashboard_map_guardians_msg_tv);

        if (!LocationHelper.isLocationEnabled(getActivity())) {
            mCountOfUsersTextView.setText(getString(R.string.clove_will_not_work_as_location_disabled));
        }

        mNumberOfClovers = (TextView) mView.findViewById(R.id.num_clovers);

        mGuardianButton = mView.findViewById(R.id.dashboard_map_guardian_box_ll);
        mAngelsButton = mView.findViewById(R.id.dashboard_map_angel_nw_box_ll);

        // A slot with no matching id in mCloverIcons is set to null; with both arrays sized 10,
        // every slot gets a view.
        for (int i = 0; i < mCloverIconViews.length; i++) {
            if (i < mCloverIcons.length) {
                mCloverIconViews[i] = mView.findViewById(mCloverIcons[i]);
            } else {
                mCloverIconViews[i] = null;
            }
        }

        mGuardianButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.navigate(getActivity(), 0);
            }
        });

        mAngelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.navigate(getActivity(), 2);
            }
        });

        mNumberOfGuardiansPending = AppPreferences.countNoActionNominees(getActivity());
        mNumberOfGuardiansAccepted = AppPreferences.countAcceptedNominees(getActivity());


        mGuardiansPendingBigMessageTv = (TextView) mView.findViewById(R.id.dashboard_map_guardian_pending_tv);
        mGuardiansPendingBigMessageTv.setText(String.format(getString(R.string.guardians_pending_full_msg), mNumberOfGuardiansPending));

        // Shows the pending count until the first marker refresh replaces it with the number of
        // nearby markers.
        mNumberOfClovers.setText(getString(R.string.no_of_clovers) + mNumberOfGuardiansPending);
        mNumberOfClovers.bringToFront();


        mGuardiansAcceptedPendingMsgTv = (TextView) mView.findViewById(R.id.dashboard_map_guardian_tv);
        mGuardiansAcceptedPendingMsgTv.setText(String.format(getString(R.string.guardians_accepted_pending_msg), mNumberOfGuardiansAccepted, mNumberOfGuardiansPending));


        // Both icons are built once here as 75x75 circular bitmaps and reused for every nearby
        // marker.
        guardiaIcon = createIconFromResource(R.drawable.guardian_list_selected);

        safetyContactIcon = createIconFromResource(R.drawable.clover_selected2);

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof DashboardFragmentInteractionListener) {
            mListener = (DashboardFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement DashboardFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        // Without either fine or coarse location permission the method returns before enabling the
        // my-location layer or loading users.
        if (ActivityCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
                .PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                .PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);

        UiSettings settings = mMap.getUiSettings();
        settings.setScrollGesturesEnabled(true);
        settings.setMyLocationButtonEnabled(true);
        settings.setAllGesturesEnabled(true);

        // Any exception from the location lookup or camera calls is logged and swallowed, so map
        // setup continues without a first load.
        try {
            Location location = LocationHelper.getLastLocation();

            if (null != location) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zoom(15).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                // Without a network the request is skipped and the count text shows the no-network
                // message instead.
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    mCountOfUsersTextView.setText(R.string.loading_msg);

                    mLastKnownLocation = location;
                    loadNearbyUsers(location);

                } else {
                    mCountOfUsersTextView.setText(R.string.no_network);
                }
            }

        } catch (Exception e) {
            Logger.log(TAG, e.toString());
        }
    }


    public void loadNearbyUsers(Location location) {


        // The progress bar appears only before the first result; later refreshes update the map
        // without it.
        if (mNearByUsers == null)
            showProgress(true);


        String userId = AppPreferences.getUserId(getActivity());

        // Latitude and longitude are cast to float for the request body, which keeps only about
        // seven significant digits.
        GetNearbyUsersApiInput apiInput = new GetNearbyUsersApiInput(userId, (float) location.getLatitude(), (float) location.getLongitude());

        JSONObject inputJson;
        try {
            // The input object is serialized with Gson and parsed back as a JSONObject; if that
            // fails, no request is sent.
            inputJson = new JSONObject(gson.toJson(apiInput));
        } catch (Exception e) {
            Logger.log(TAG, "getNearbyUsersFromServer: " + e.toString());
            return;
        }

        String targetUrl = RequestManager.getInstance().buildUrl("getNetworkPeople");
        ApiRequest jsonObjReq = new ApiRequest(Request.Method.POST, targetUrl, inputJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {


                        onNearbyUsersResponse(response);


                    }

                    public void onNearbyUsersResponse(JSONObject response) {

                        // Progress is hidden on both success and error, so it does not stay
                        // visible after a request finishes.
                        showProgress(false);


                        // A null body leaves mNearByUsers and the markers unchanged.
                        if (response != null) {
                            GetNearbyUsersApiResponse result = gson.fromJson(response.toString(), GetNearbyUsersApiResponse.class);

                            // The parsed data list is cast to ArrayList; a null list is stored,
                            // but markers are not updated.
                            onNearbyUsersLoaded((ArrayList<NearbyUser>) result.getData());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        showProgress(false);

                        Logger.log(TAG, "volley Error : " + error.toString());
                    }
                });

        // Tagged so that onDestroyView can cancel every request still queued for this fragment.
        jsonObjReq.setTag(TAG);

        RequestManager.getInstance().addToRequestQueue(jsonObjReq);

    }

    private void onNearbyUsersLoaded(ArrayList<NearbyUser> nearbyUsers) {

        this.mNearByUsers = nearbyUsers;

        if (mNearByUsers != null) {

            updateMapMarkers();
        }
    }

    private void updateMapMarkers() {

        // Responses that arrive before the map is ready or after detaching draw nothing, though
        // mNearByUsers still keeps them.
        if (mMap == null || getActivity() == null)
            return;

        String angelsMsg;

        // Old nearby markers are removed first, so each refresh shows only the latest list.
        if (mCurrentMarkers.size() > 0) {
            for (Marker marker : mCurrentMarkers) {
                marker.remove();
            }
            mCurrentMarkers.clear();
        }
        mUsersInsideBoundCircle = 0;
        if (mNearByUsers.size() == 0) {
            angelsMsg = "0 " + getString(R.string.nearby);
        } else {

            for (NearbyUser nearByUser : mNearByUsers) {

                Marker mapMarker;

                // Users whose relation is "nominee" get the guardian icon; any other relation gets
                // the clover icon.
                if (nearByUser.getRelation().equals("nominee")) {

                    mapMarker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(nearByUser.getLatitude(), nearByUser.getLongitude()))
                            .icon(guardiaIcon));
                } else {

                    mapMarker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(nearByUser.getLatitude(), nearByUser.getLongitude()))
                            .icon(safetyContactIcon));
                }

                // The listener is set again on each pass, so the map keeps the last one. Returning
                // true consumes the click. Only the user's own marker toggles its info window;
                // other markers show a toast.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (!marker.equals(mMyMarker)) {
                            Toast.makeText(getActivity(), getString(R.string.clovers_details_not_disclosed), Toast.LENGTH_LONG).show();
                        } else {
                            if (mMyMarker.isInfoWindowShown()) {
                                mMyMarker.hideInfoWindow();
                            } else {
                                mMyMarker.showInfoWindow();
                            }
                        }

                        return true;
                    }
                });


                mCurrentMarkers.add(mapMarker);

                // Until the bound circle exists, isInsideBoundCircle returns false, so the count
                // stays 0.
                if (isInsideBoundCircle(nearByUser.getLatitude(), nearByUser.getLongitude())) {
                    mUsersInsideBoundCircle++;
                }
            }

            if(mUsersInsideBoundCircle == 0){
                mCountOfUsersTextView.setText(getString(R.string.no_of_clovers) + " 0");
            } else  {
                // Distance of the first user in the list, converted from metres to kilometres with
                // two decimals; for example, 1500 gives "1.50".
                String numberOfKmsToFormattedString = String.format("%.2f", mNearByUsers.get(0).getDistance()/1000f);

                mCountOfUsersTextView.setText(String.format(getString(R.string.map_nearby_angels_msg), numberOfKmsToFormattedString, mUsersInsideBoundCircle));
            }

            // The clover count includes every nearby marker, not only those inside the circle.
            mNumberOfClovers.setText(getString(R.string.no_of_clovers) + mCurrentMarkers.size());
            angelsMsg = mCurrentMarkers.size() + " " + getString(R.string.nearby);
        }

        mCountOfUsersTextView.setVisibility(View.VISIBLE);
        // Uses mLastKnownLocation, which every caller of loadNearbyUsers sets before the request.
        updateUserMarker(mLastKnownLocation, angelsMsg);
    }

    private void showProgress(boolean shouldShow) {
        if (shouldShow) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onStop() {
        // Stops the updates requested in onStart, so location callbacks do not reach a stopped
        // fragment.
        LocationHelper.stopLocationUpdates(getActivity(), this);
        super.onStop();
    }

    @Override
    public void onStart() {


        // Starts the updates that onLocationChanged receives; onStop ends them.
        LocationHelper.requestLocation(getActivity(), LocationMode.MODE_VERY_FREQUENT, this);

        if (mBoundCircle != null) {
            mBoundCircle.setVisible(false);


        }
        // Both are reset and the map is cleared, so the circle and the user's marker are created
        // again on the next location update and marker refresh.
        mBoundCircle = null;
        mUserPositionMarkerOptions = null;
        if (mMap != null) {

            mMap.clear();
        }

        super.onStart();
    }

    @Override
    public void onLocationChanged(Location location) {

        // Locations whose provider name contains "fused" are ignored entirely, including for the
        // server request.
        if (location.getProvider().contains("fused"))
            return;

        mLastKnownLocation = location;

        if (mMap != null) {


            // The first accepted location creates the circle; later ones only move its centre.
            if (mBoundCircle == null)
                setupBoundCircle(location);
            else
                mBoundCircle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));


            // This camera move uses a zoom derived from the circle radius; with the 10 km default,
            // computeZoomLevel gives 11.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .zoom(computeZoomLevel(mBoundCircle.getRadius())).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));


            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            // The second animation, to the stored level or to 15 while it is still -1, is issued
            // after the first.
            if (mCurrentUserDefinedZoomLevel < 0)
                mCurrentUserDefinedZoomLevel = 15;

            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, mCurrentUserDefinedZoomLevel);

            mMap.animateCamera(update);
        }
        // Every accepted location sends a new server request, even before the map is ready.
        loadNearbyUsers(location);
    }

    @NonNull
    private void updateUserMarker(Location location, String title) {
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

        // The marker is created and the avatar loaded only once; later calls just move it and keep
        // the same icon and title.
        if (mUserPositionMarkerOptions == null) {
            mUserPositionMarkerOptions = new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .snippet(" ")
                    .zIndex(1000f);

            // A zIndex of 1000 keeps the user's marker above the nearby markers, which use the
            // default.
            mMyMarker = mMap.addMarker(mUserPositionMarkerOptions);

            loadUserAvatarIntoMarker(mMyMarker, AppPreferences.getUserModel(getActivity()).getDpUrl(), title);
        } else {
            mUserPositionMarkerOptions.position(position);
            mMyMarker.setPosition(position);
        }
    }

    private void setupBoundCircle(Location location) {
        mBoundCircle = mMap.addCircle(new CircleOptions()
                .center(new LatLng(location.getLatitude(), location.getLongitude()))
                .radius(DEFAULT_RADIUS_BOUND_CIRCLE)
                .strokeWidth(0)
                .fillColor(Color.argb(25, 0, 0, 255)));
        // The circle is created hidden; its centre and radius still drive the inside-circle count.
        mBoundCircle.setVisible(false);

        // Each camera change resizes the circle to fit the visible region.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {

                mCurrentMapBounds = mMap.getProjection().getVisibleRegion().latLngBounds;


                float[] results = new float[3];
                // distanceBetween writes the distance in metres to results[0]; this call measures
                // the south edge (width), and the next measures the west edge (height).
                Location.distanceBetween(mCurrentMapBounds.southwest.latitude, mCurrentMapBounds.southwest.longitude, mCurrentMapBounds.southwest.latitude, mCurrentMapBounds.northeast.longitude, results);


                float sq1  = results[0];

                Location.distanceBetween(mCurrentMapBounds.southwest.latitude, mCurrentMapBounds.southwest.longitude, mCurrentMapBounds.northeast.latitude, mCurrentMapBounds.southwest.longitude, results);


                float sq2  = results[0];

                double largerDimen = (sq1 < sq2) ? sq2: sq1;

                // The radius is 80% of the larger side, halved: a 4000 m by 6000 m view gives 6000
                // * 0.8 / 2 = 2400 m.
                float radius = (float) (largerDimen * .80) / 2;

                if (mBoundCircle != null) {
                    // The centre stays on the last known location wherever the camera points.
                    if (mLastKnownLocation != null)
                        mBoundCircle.setCenter(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()));
                    mBoundCircle.setRadius(radius);


                    refreshMap();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        RequestManager.getInstance().cancelAll(TAG);
        super.onDestroyView();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


    private int computeZoomLevel(double mRadius) {
        // Worked values: 500 m gives 16, 1000 m gives 15, and 10000 m gives 16 - log2(20) ≈ 11.68,
        // which is truncated to 11.
        int zoomLevel = 16;
        //radius is increased by a factor of 2, so the zoom factor
        //should be decreased by 1 to maintain the zoom level
        double factor = mRadius / 500;
        double number = zoomLevel - (Math.log(factor) / Math.log(2));
        return (int) number;
    }

    /**
     * Checks if a particular lat lng is inside the bound circle or not
     *
     * @param lat   latitude value
     * @param lng   longitude value
     * @return      If True, the location is inside the circle else False
     */
    boolean isInsideBoundCircle(Double lat, Double lng) {

        float[] distance = new float[3];

        if (mBoundCircle != null) {
            Location.distanceBetween(lat, lng, mBoundCircle.getCenter().latitude, mBoundCircle.getCenter().longitude, distance);

            // A point exactly on the radius counts as inside.
            return !(distance[0] > mBoundCircle.getRadius());
        } else {
            return false;
        }
    }


    private void refreshMap() {

        if (mMap == null || mNearByUsers == null)
            return;

    }


    private void loadUserAvatarIntoMarker(final Marker marker, String imageUrl, final String title) {

        ImageLoader.clear(imageUrl);

        ImageLoader.load(getActivity(), imageUrl, new SimpleTarget<Bitmap>() {


            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                // The avatar is scaled to 133x100 without filtering, and cropToCircle then trims
                // it to a circle 100 px across.
                Bitmap customMarker = Bitmap.createScaledBitmap(resource, 133, 100, false);
                BitmapDescriptor icon = BitmapDescriptorFactory
                        .fromBitmap(cropToCircle(customMarker));
                marker.setIcon(icon);
                // The title is padded with spaces, and the info window is shown as soon as the
                // icon is set.
                marker.setTitle(" " + title + " ");
                marker.showInfoWindow();
            }
        });

    }

    /**
     * The output is a square sized to the shorter side, and the source is drawn at its own size
     * from the top-left corner. For a 133x100 bitmap, the circle therefore covers its left 100x100
     * region.
     */
    private Bitmap cropToCircle(Bitmap bitmap) {
        int width = 0, height = 0;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        Bitmap output = null;
        if (width > height) {
            output = Bitmap.createBitmap(bitmap.getHeight(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(),
                    Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        float r = 0;

        if (width > height) {
            // Integer division happens before the float assignment: a 75x75 bitmap gives r = 37.
            r = height / 2;
        } else {
            r = width / 2;
        }
        paint.setAntiAlias(true);
        // The canvas starts transparent; SRC_IN then keeps bitmap pixels only where the opaque
        // circle was drawn, so the paint colour itself never shows.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(r, r, r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    private BitmapDescriptor createIconFromResource(int drawableResource) {
        Bitmap guardianBitmap = BitmapFactory.decodeResource(getResources(), drawableResource);
        // Scaled to 75x75 before cropping, so every such icon comes out the same size.
        Bitmap customMarker = Bitmap.createScaledBitmap(guardianBitmap, 75, 75, false);
        return BitmapDescriptorFactory
                .fromBitmap(cropToCircle(customMarker));
    }

    @Override
    public String getScreenName() {
        return "safety_net_around_me";
    }
}
