/*
 * A click listener whose onClick does nothing.
 */
package com.lanvivel.android.clove.ui.dashboard;

import android.view.View;

class NoOpClickListener implements View.OnClickListener{
	HomeScreenActivity activity;

	@Override
	public void onClick(View view) {

	}
}
