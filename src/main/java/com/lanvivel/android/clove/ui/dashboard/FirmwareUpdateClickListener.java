/*
 * Handles the confirm button of a firmware-update dialog. It builds an intent carrying the saved
 * device BLE address and the static HomeScreenActivity.mFirmwareFile, then closes the GATT link,
 * unbinds if bound and stops the Bluetooth service. Only then does it start the update screen with
 * request code 12456, which HomeScreenActivity receives as FIRMWARE_UPDATE_ACTIVITY.
 */
package com.lanvivel.android.clove.ui.dashboard;

import android.content.DialogInterface;
import android.content.Intent;

import com.lanvivel.android.clove.ble.BluetoothHandlerService;
import com.dialog.suota.DeviceActivity;

import unnamed.AppPreferences;

class FirmwareUpdateClickListener implements DialogInterface.OnClickListener{
	HomeScreenActivity activity;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent myInt = new Intent(activity, DeviceActivity.class);
		myInt.putExtra("Bleaddress", AppPreferences.getUserModel(activity).getCloveDeviceBleId());
		myInt.putExtra("FirmwareFile", HomeScreenActivity.mFirmwareFile);
		activity.mBluetoothHandlerService.closeGatt();
		//
		// Disconnect service
		//
		if (activity.mBound) {
			activity.unbindService(activity.mConnection);
			activity.mBound = false;
		}

		//
		// Stop the service
		//
		Intent serviceIntent = new Intent(activity, BluetoothHandlerService.class);
		activity.stopService(serviceIntent);

		// Firmware update request code
		activity.startActivityForResult(myInt, 12456);
		dialog.dismiss();
	}
}
