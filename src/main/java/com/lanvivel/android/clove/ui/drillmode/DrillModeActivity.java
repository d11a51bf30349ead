/*
 * Hosts the drill-mode setup screen and reacts to panic presses while a Bluetooth handler service
 * is bound. onStart registers with the Otto bus and binds the service, and onStop undoes both. A
 * recent panic, whether from a bus event or reported by the service on connect, goes through
 * handleRecentPanic. In drill mode that opens DrillPanicActivity for result 12; otherwise it shows
 * a cancel countdown. panicActive keeps a second panic from opening another screen, and
 * stopPanicOnConnect lets a drill end be applied once the service is bound.
 */
package com.lanvivel.android.clove.ui.drillmode;

import com.squareup.otto.Subscribe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import lanvivel.commons.CloveBaseActivity;

import com.lanvivel.android.clove.ble.BluetoothHandlerService;
import com.lanvivel.android.clove.ui.paniccancel.PanicButtonPressed;
import com.lanvivel.android.clove.ui.paniccancel.PanicCancelDialogHelper;
import com.lanvivel.android.clove.ui.paniccancel.PanicCancelInterface;
import com.renvaria.android.titanwe.R;

import unnamed.BatteryLevelEvent;
import unnamed.BtConnectionEvent;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.MockSetupFragment;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;

public class DrillModeActivity extends CloveBaseActivity {

    private MockSetupFragment mockFragment;
    private BluetoothHandlerService bluetoothService;
    private boolean bound = false;
    /** Set when the drill ends before the service is bound again, as after the screen is recreated. */
    private boolean stopPanicOnConnect;
    /**
     * True while a drill screen or cancel dialog is open for the current panic, so
     * handleRecentPanic returns early. It is cleared on dialog timeout, slide cancel, drill result
     * or a drill-mode back press.
     */
    private boolean panicActive;
    private static final String TAG = DrillModeActivity.class
            .getSimpleName();
    /**
     * Battery reading cached from the service on connect and posted as a BatteryLevelEvent; stays
     * -1 until the first connection.
     */
    private int serviceStatus = -1;
    /**
     * Connection state cached on connect and posted as a BtConnectionEvent; DISCONNECTED until
     * then.
     */
    private BtConnectionEvent.ConnectionState connectionState = BtConnectionEvent.ConnectionState.DISCONNECTED;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drill_mode_activity);
        setupFragment();
        setToolbarTitle(R.string.safety_dashboard);
    }

    /**
     * Replaces whatever sits in the mock_fragment container with a fresh MockSetupFragment on
     * every onCreate.
     */
    private void setupFragment() {
        mockFragment = new MockSetupFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.mock_fragment, mockFragment);
        transaction.commit();

    }


    @Subscribe
    public void onPanicButtonPressed(final PanicButtonPressed event) {
        Logger.log("DevTag11", "On panic pressed received via otto");
        // The work is re-posted through handler so the activity launch or dialog runs on the main
        // looper after the current bus dispatch returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleRecentPanic(event.getPanicPressedTime());
            }
        });
    }

    /**
     * Accepts a panic only if none is active, the start time is not negative and the panic began 0
     * to 30 s ago. For example, a normal-mode panic from 12 s ago gets a countdown of 30000 -
     * 12000 = 18000 ms, while one from 45 s ago or with a future timestamp is ignored.
     */
    private void handleRecentPanic(long panicStartTime) {
        if (panicActive || panicStartTime < 0) return;
        long timeElapsed = System.currentTimeMillis() - panicStartTime;
        long panicCancelTimeout = 30 * 1000;
        if (timeElapsed < 0 || timeElapsed > panicCancelTimeout) return;
        if (PreferenceHelper.get(getApplicationContext(), PrefKey.DRILL_MODE, false)) {
            panicActive = true;
            Intent panicUi = new Intent(this, DrillPanicActivity.class);
            // Request code 12 is matched in onActivityResult to end the panic when the drill
            // screen closes.
            startActivityForResult(panicUi, 12);
            return;
        } else {
            // Not a mock panic: show the cancel countdown dialog for the remaining time.
            panicActive = true;
            PanicCancelDialogHelper.showCountdownDialog(this, panicCancelTimeout - timeElapsed,
                    new PanicCancelInterface() {
                        @Override
                        public void onTimeout() {
                            panicActive = false;
                        }

                        @Override
                        public void onSlideConfirmed() {
                            Logger.log(TAG, "Cancelled");
                            try {
                                panicActive = false;
                                // panicActive is cleared before the call, so it stays cleared even
                                // if stopPanic throws; any exception is only printed.
                                bluetoothService.stopPanic();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }

    }





    /**
     * Exceptions from the bus are swallowed, so a failed post does not crash the screen.
     */
    private void postStatusEvents() {
        try {
            EventBus.getInstance().getBus().post(new BatteryLevelEvent(serviceStatus));
            EventBus.getInstance().getBus().post(new BtConnectionEvent(connectionState));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStart() {
        EventBus.getInstance().getBus().register(this);

        super.onStart();
        Intent intent = new Intent(this, BluetoothHandlerService.class);
        // bound keeps bindService's result, and onStop only unbinds while it is true.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        super.onStop();
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BluetoothHandlerService.LocalBinder binder = (BluetoothHandlerService.LocalBinder) service;
            bluetoothService = binder.getService();
            bound = true;
            // A drill that ended while no service reference existed is completed here by stopping
            // the panic and closing, without reading or posting any status.
            if (stopPanicOnConnect) {
                bluetoothService.stopPanic();
                finish();
                return;
            }

            serviceStatus = bluetoothService.readBattery();
            connectionState = bluetoothService.getConnectionState();

            // The events go out 1 s after connect with the values read just above; they are not
            // read again when the delayed post runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    postStatusEvents();
                }
            }, 1000);

            // A panic already running in the service when the screen binds passes through the same
            // checks, so one older than 30 s is ignored.
            if (bluetoothService.isPanicActive()) {
                handleRecentPanic(bluetoothService.getPanicStartTime());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }


    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 12 ends the panic, whether DrillPanicActivity set RESULT_OK or
        // finished without one. If there is no service reference yet, the stop is deferred to
        // onServiceConnected.
        if (requestCode == 12) {
            panicActive = false;
            if (bluetoothService != null) {
                bluetoothService.stopPanic();
                finish();
            } else {
                stopPanicOnConnect = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In drill mode, back clears the preference and stops any service panic before leaving;
        // outside drill mode it just leaves.
        if (PreferenceHelper.get(this, PrefKey.DRILL_MODE, false)) {
            PreferenceHelper.put(getApplicationContext(), PrefKey.DRILL_MODE,false);
            panicActive = false;
            if (bluetoothService != null) {
                bluetoothService.stopPanic();
            }
        }
        super.onBackPressed();
    }

    @Override
    public String getScreenName() {
        return "C44_Mock_Mode";
    }

    /**
     * Built when the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    Handler handler = new Handler();

}
