package com.renvaria.android.titanwe;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import lanvivel.commons.service.CloveNetService;
import stubs.server.StandInServer;
import stubs.server.Store;

/**
 * Stand-in for Firebase Cloud Messaging: takes the stand-in server's pushes for this phone's
 * push token and hands each to the app's push handler (CloveNetService) as FCM hands over a data
 * message: an intent with the message's data as string extras.
 */
public final class FcmStandIn {

    private FcmStandIn() {
    }

    /** Delivers what is queued for this phone; returns how many messages arrived. */
    public static int deliver(StandInServer server) {
        Store store = server.store();
        List<Map<String, String>> messages;
        synchronized (store) {
            messages = store.takePushes(FirebaseInstanceId.getInstance().getToken());
        }
        for (Map<String, String> data : messages) {
            Intent intent = new Intent(CloveNetService.ACTION_PUSH_MESSAGE)
                    .setClass(RuntimeEnvironment.getApplication(), CloveNetService.class);
            data.forEach(intent::putExtra);
            Robolectric.buildService(CloveNetService.class, intent).create().startCommand(0, 1);
        }
        return messages.size();
    }
}
