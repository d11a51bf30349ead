package lanvivel.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lanvivel.commons.service.CloveNetService;

/**
 * Starts CloveNetService on every broadcast received, whatever the intent action.
 */
public class OnDeviceBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startService(new Intent(context, CloveNetService.class));
    }
}
