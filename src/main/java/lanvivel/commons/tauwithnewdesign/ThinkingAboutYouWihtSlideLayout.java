/*
 * Shows two tabs in a view pager, an activities page and a connection list page, and turns the
 * device location into a short place name. On create it asks for GPS updates when fine location is
 * granted. Ten seconds later, if no update has come, it either asks for permission or reads the
 * last known GPS or network fix. Each fix is reverse-geocoded on a background AsyncTaskGetAddress,
 * whose result goes into mAddress and preferences and is passed to both fragments. While started,
 * the activity listens on the event bus and clears the unread counter that belongs to the visible
 * tab.
 */
package lanvivel.commons.tauwithnewdesign;

import com.squareup.otto.Subscribe;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.thinkingaboutyou.TAUConnectionListContainer;
import lanvivel.commons.thinkingaboutyou.TAUConnectionModel;
import lanvivel.commons.thinkingaboutyou.TAULogContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AppPreferences;
import unnamed.LocationHelper;
import unnamed.AppUtils;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.R;

public class ThinkingAboutYouWihtSlideLayout extends CloveBaseActivity implements MyConnectionListFragment.OnConnectioonListFragmentInteractionListener, TAUActivitiesFragment.OnFragmentInteractionListener
        , LocationListener {

    private LocationManager locationManager;
    private Toolbar mToolBar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TAUActivitiesFragment tauActivitiesFragment;
    private MyConnectionListFragment connectionListFragment;
    /**
     * After setupTabs this points at the badge of the second tab, so both badge-update methods
     * change only that tab.
     */
    TextView item;
    TextView icon;
    LayoutInflater inflater;
    String TAG = ThinkingAboutYouWihtSlideLayout.class.getName();
    public boolean isLastKnownLocMessageShown;
    /**
     * Set by onLocationChanged; the delayed fallback in onCreate reads it to skip its work once a
     * live fix has arrived.
     */
    public boolean isLocationfetch;
    /**
     * Latest address from a finished AsyncTaskGetAddress, with any "null" text removed before it
     * is saved.
     */
    public String mAddress;

    private final static int SETTINGS_ACTIVITY_REQUEST_CODE = 901;
    /**
     * Request code for the single fine-location prompt; onRequestPermissionsResult checks only the
     * first grant result.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 101;

    RelativeLayout layout;

    @Override
    public String getScreenName() {
        return Screen.tau_messages.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thinking_about_you_wiht_slide_layout);
      mToolBar = (Toolbar) findViewById(R.id.tau_tool_bar);
       setToolbarTitle(R.string.thinking_about_you);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With only two pages, a limit of one keeps both fragments alive while either is shown.
        viewPager.setOffscreenPageLimit(1);
        // The adapter must be set before setupWithViewPager, because the tabs are built from its
        // pages and setupTabs needs tabs 0 and 1 to exist.
        setupViewPager(viewPager);

        Intent intent = getIntent();
        // The "tau_pos" extra picks the starting tab, and 0 (the activities page) is used when the
        // intent has no extras.
        int postion = intent.getExtras() != null ? intent.getIntExtra("tau_pos", 0) : 0;
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        setupTabs();
        viewPager.setCurrentItem(postion);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean isLocationShared = AppPreferences.isLocationShared(getApplicationContext());
        TAUConnectionModel tauConnectionModel = AppPreferences.getTauConnection(this);

        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&
                isLocationShared&&tauConnectionModel.getConnectionStatus()!=null&&
                !tauConnectionModel.getConnectionStatus().equalsIgnoreCase("DISCONNECTED")){
        }
        // Describes a fine-accuracy provider that may cost money and has no altitude, bearing or
        // power needs, and only enabled providers are considered.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        locationManager.getBestProvider(criteria, true);
        // Without the fine location permission, which GPS needs, GPS updates are not requested; the
        // delayed fallback below asks for the permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates come at most every 1000 ms with no distance threshold and go to
            // onLocationChanged until onDestroy removes this listener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
        // Fall back to the last known location when no update has arrived in time
        new Handler().postDelayed(new Runnable() {
            // Runs on the main thread ten seconds after onCreate, so it can show dialogs and start
            // AsyncTasks directly.
            @Override
            public void run() {
                // A single live update is enough to skip the whole fallback.
                if (!isLocationfetch) {
                    // Permission is asked for only when both fine and coarse are denied, so
                    // holding coarse alone goes straight on to the last known fixes.
                    if (ActivityCompat.checkSelfPermission(ThinkingAboutYouWihtSlideLayout.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(ThinkingAboutYouWihtSlideLayout.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // If the user has already denied once, a dialog sends them to the app
                        // settings screen; otherwise the system permission prompt is shown.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(ThinkingAboutYouWihtSlideLayout.this, Manifest.permission
                                .ACCESS_FINE_LOCATION)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ThinkingAboutYouWihtSlideLayout.this);
                            builder.setTitle(getResources().getString(R.string.need_permissions_text));
                            builder.setMessage(getResources().getString(R.string.need_location_permission_for_tay));
                            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    AppUtils.openAppSettingsForResult(ThinkingAboutYouWihtSlideLayout.this, SETTINGS_ACTIVITY_REQUEST_CODE);
                                }
                            });
                            // The callback fires ten seconds late, so the activity may already be
                            // closing, and showing a dialog on a finishing activity can fail.
                            if (!isFinishing()) {
                                builder.show();
                            }
                        } else if (!isFinishing()) {
                            ActivityCompat.requestPermissions(ThinkingAboutYouWihtSlideLayout.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    LOCATION_PERMISSION_REQUEST_CODE);
                        }
                        // Skips the fallback; onRequestPermissionsResult repeats the
                        // last-known-fix lookup if the permission is granted.
                        return;
                    }
                    // Tries the GPS fix first and the network provider's last fix second; when
                    // both are null, no address is looked up.
                    Location location = LocationHelper.getLastGpsFix(ThinkingAboutYouWihtSlideLayout.this, locationManager);
                    if (location != null) {

                        new AsyncTaskGetAddress().execute(location.getLatitude(), location.getLongitude());
                    } else {
                        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (networkLocation != null) {
                            new AsyncTaskGetAddress().execute(networkLocation.getLatitude(), networkLocation.getLongitude());
                        }
                    }
                }
            }
        }, 10000);
    }


    /**
     * Returns true only if the GPS provider is enabled, the user shares location, and the stored
     * connection status is non-null and not "DISCONNECTED" in any letter case. It also replaces
     * the locationManager field.
     */
    public boolean canFetchLocation(){
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean isLocationShared = AppPreferences.isLocationShared(getApplicationContext());
        TAUConnectionModel tauConnectionModel = AppPreferences.getTauConnection(this);

        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&
                isLocationShared&&tauConnectionModel.getConnectionStatus()!=null&&
                !tauConnectionModel.getConnectionStatus().equalsIgnoreCase("DISCONNECTED")){
           return true;

        }else {
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the @Subscribe methods receive events
        // only while the activity is started.
        EventBus.getInstance().getBus().register(this);
        // Opening or returning to the screen clears the message counter whichever tab is shown.
        AppPreferences.setTauMessageCount(this,0);

    }

    @Subscribe
    public void onConnectionListUpdated(TAUConnectionListContainer container){
        // Tab 1 is the connection list and owns the accept/reject counter, while tab 0 is the
        // activities page and owns the message counter; each event type clears the counter of the
        // visible tab.
        if(viewPager.getCurrentItem()==1)
            AppPreferences.setTauAcceptRejectCount(this,0);
        if(viewPager.getCurrentItem()==0)
            AppPreferences.setTauMessageCount(this,0);
    }

    @Subscribe
    public void onLogUpdated(TAULogContainer container){
        if(viewPager.getCurrentItem()==1)
            AppPreferences.setTauAcceptRejectCount(this,0);
        if(viewPager.getCurrentItem()==0)
            AppPreferences.setTauMessageCount(this,0);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().getBus().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the GPS updates requested in onCreate, so no location callback reaches a destroyed
        // activity.
        locationManager.removeUpdates(this);

    }


    /**
     * Both tabs inflate the same layout and only their labels differ; item and icon are
     * reassigned, so they end up holding the second tab's views.
     */
    private void setupTabs(){
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tabView1 = inflater.inflate(R.layout.tau_tab_layout, null);
        item = (TextView) tabView1.findViewById(R.id.notification_count);
        icon = (TextView) tabView1.findViewById(R.id.icon);
        icon.setText(getString(R.string.message));
        tabLayout.getTabAt(0).setCustomView(tabView1);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tabView2 = inflater.inflate(R.layout.tau_tab_layout, null);
        item = (TextView) tabView2.findViewById(R.id.notification_count);
        icon = (TextView) tabView2.findViewById(R.id.icon);
        icon.setText(getString(R.string.special_to));
        tabLayout.getTabAt(1).setCustomView(tabView2);
    }

    private void setupViewPager(ViewPager viewPager) {

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        tauActivitiesFragment = new TAUActivitiesFragment();
        connectionListFragment = new MyConnectionListFragment();

        // The order of adding sets the page index: 0 for activities and 1 for connections, which
        // the tab setup and the event handlers rely on.
        adapter.addFragment(tauActivitiesFragment, "Messages");

        adapter.addFragment(connectionListFragment, getString(R.string.special_to));
        viewPager.setAdapter(adapter);
    }

    /**
     * A count of zero or less hides the badge; a count of 3 shows "3" on a white circle on the
     * second tab.
     */
    public void updateConnectionBadge(int count) {

        if (count > 0) {
            item.setVisibility(View.VISIBLE);
            item.setText("" + count);
            item.setBackgroundResource(R.drawable.white_circle);
        } else {
            item.setVisibility(View.GONE);
        }
    }

    /**
     * Fragment callback with the same effect as updateConnectionBadge.
     */
    @Override
    public void onPendingCountChanged(int count) {
        if (count > 0) {
            item.setVisibility(View.VISIBLE);
            item.setText("" + count);
            item.setBackgroundResource(R.drawable.white_circle);
        } else {
            item.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update starts its own geocoding task, and the flag then stops the delayed fallback
        // from starting another.
        new AsyncTaskGetAddress().execute(location.getLatitude(), location.getLongitude());
        isLocationfetch = true;

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Asks the geocoder for one result and builds "SubLocality, Locality", or only the locality
     * when there is no sublocality. It runs inside doInBackground because the geocoder lookup
     * blocks, and it never returns null.
     */
    private String getAddressFromLocation(double lati, double longi) {
        String dataResult = "";
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addressList = geocoder.getFromLocation(lati, longi, 1);
            if (addressList != null) {

                Address returnedAddress = addressList.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                // Joins address lines with a trailing comma after each; the joined text is used
                // only for the log and the fallback below.
                for (int i = 0; i < returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(",");
                }

                try {
                    // For example, sublocality "Midtown" and locality "Springfield" give "Midtown,
                    // Springfield". A null locality with sublocality "Midtown" gives "Midtown,
                    // null", which publishAddress later trims to "Midtown, ".
                    dataResult = addressList.get(0).getSubLocality()==null ?addressList.get(0).getLocality():addressList.get(0).getSubLocality()+", "+addressList.get(0).getLocality();

                } catch (Exception e) {
                    // Fall back to the joined address lines
                    dataResult = strReturnedAddress.toString();
                    e.printStackTrace();
                    return dataResult;
                }
                // Logs the joined address lines, not the returned short form.
                Logger.log(TAG, "Address : " + strReturnedAddress.toString());
            } else {
                Logger.log(TAG, "No Address returned!");
            }
        } catch (IOException e) {
            // Geocoder unavailable; the empty result is returned
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null locality with no sublocality leaves dataResult null, which becomes "" here.
        return (dataResult == null) ? "" : dataResult;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fallback runs only when the first requested permission was granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // getLastKnownLocation needs fine or coarse location at runtime, so this checks again
            // before calling it.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Unlike the delayed fallback, this reads the GPS provider's last fix from the
            // location manager directly.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                new AsyncTaskGetAddress().execute(location.getLatitude(), location.getLongitude());
            } else {
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (networkLocation != null) {
                    new AsyncTaskGetAddress().execute(networkLocation.getLatitude(), networkLocation.getLongitude());
                }
            }
        }
    }

    /**
     * Keeps two parallel lists in which index i of each describes page i; addFragment appends to
     * both so they stay aligned.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Takes latitude and longitude as params[0] and params[1], geocodes them on a worker thread
     * and publishes the result on the main thread. As an inner class it writes the activity's
     * mAddress and calls its fragments.
     */
    class AsyncTaskGetAddress extends AsyncTask<Double, Double, String> {

        /**
         * Holds the last string resolveAddress returned.
         */
        private String resp;

        private AsyncTaskGetAddress() {
        }

        @Override
        protected String doInBackground(Double... params) {
            return resolveAddress(params);
        }

        protected String resolveAddress(Double... params) {
            resp = getAddressFromLocation(params[0], params[1]);
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so the fragment calls in publishAddress can
            // touch views.
            publishAddress(result);

        }

        protected void publishAddress(String address) {
            mAddress = address;
            // Both fragments are called with true after every lookup, even when the address came
            // back empty.
            if (tauActivitiesFragment != null) {
                tauActivitiesFragment.setShareLocationAlpha(true);
            }
            if(connectionListFragment!=null)
                connectionListFragment.setLocationIconAlpha(true);
            // An empty result leaves the saved address as it was, although mAddress is still
            // overwritten.
            if(!AppUtils.isNullOrEmpty(mAddress) && getApplicationContext()!=null ){
                // Every "null" substring is removed before saving, for example "Midtown, null"
                // becomes "Midtown, ".
                if(!mAddress.contains("null")) {
                    AppPreferences.saveAddress(getApplicationContext(), mAddress);
                }else{
                    mAddress = mAddress.replaceAll("null","");
                    AppPreferences.saveAddress(getApplicationContext(),mAddress);
                }
            }
        }
    }

}
