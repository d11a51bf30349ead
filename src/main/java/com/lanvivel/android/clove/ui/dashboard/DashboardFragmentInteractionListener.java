package com.lanvivel.android.clove.ui.dashboard;

import unnamed.BatteryLevelEvent;
import unnamed.BtConnectionEvent;

/**
 * This interface shall be implemented by the parent activity whose
 * fragments want interaction with parent activity.
 *
 */
public interface DashboardFragmentInteractionListener
{
      /**
       * Implemented by the host activity so its fragments can pull the latest battery and
       * connection events.
       */
      BatteryLevelEvent getDashboardData();
      BtConnectionEvent getFitnessData();
}
