package lanvivel.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import lanvivel.commons.service.CloveNetService;

/**
 * Starts CloveNetService on every broadcast received, whatever the intent action.
 */
public class OnDeviceBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // From O a receiver may not start a background service; the service goes to the
        // foreground as it is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(new Intent(context, CloveNetService.class));
        } else
        {
            context.startService(new Intent(context, CloveNetService.class));
        }
    }
}
