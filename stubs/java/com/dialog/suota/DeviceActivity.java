package com.dialog.suota;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the Dialog Semiconductor SUOTA (firmware update over the air) screen, a vendor
 * module not in this source. It updates nothing: it shows the extras it was started with (the
 * app passes "Bleaddress" and "FirmwareFile") and returns RESULT_CANCELED when closed.
 */
public class DeviceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder("Firmware update is not available.");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append('\n').append(key).append(": ").append(extras.get(key));
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
