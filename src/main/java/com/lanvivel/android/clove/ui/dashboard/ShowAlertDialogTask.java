/*
 * A Runnable that shows the held AlertDialog and prints any exception that show throws instead of
 * propagating it.
 */
package com.lanvivel.android.clove.ui.dashboard;

import android.app.AlertDialog;

class ShowAlertDialogTask implements Runnable{
	HomeScreenActivity activity;
	AlertDialog alertDialog;
	@Override
	public void run() {
		try {
			alertDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
