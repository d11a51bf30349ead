package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import lanvivel.commons.inbox.model.InboxMessageModel;

/**
 * Keeps the inbox entries as one JSON list in a private preferences file, newest first.
 */
public class InboxStore {

    private static final String PREFS_NAME = "clove_inbox";
    private static final String KEY_MESSAGES = "messages";
    private static final InboxStore INSTANCE = new InboxStore();

    private final Gson gson = new Gson();

    public static InboxStore getInstance() {
        return INSTANCE;
    }

    /**
     * Never returns null; an empty or unreadable store gives an empty list.
     */
    public synchronized ArrayList<InboxMessageModel> getMessages(Context context) {
        String json = prefs(context).getString(KEY_MESSAGES, null);
        ArrayList<InboxMessageModel> messages = null;
        if (json != null) {
            try {
                messages = gson.fromJson(json, new TypeToken<List<InboxMessageModel>>() {
                }.getType());
            } catch (Exception e) {
                Logger.e("InboxStore", "Unreadable inbox: " + e.getMessage());
            }
        }
        return messages == null ? new ArrayList<InboxMessageModel>() : messages;
    }

    /**
     * Adds the message in front of the stored ones.
     */
    public synchronized void saveMessage(Context context, InboxMessageModel message) {
        ArrayList<InboxMessageModel> messages = getMessages(context);
        messages.add(0, message);
        saveMessages(context, messages);
    }

    /**
     * Replaces the stored list with the given one.
     */
    public synchronized void saveMessages(Context context, ArrayList<InboxMessageModel> messages) {
        prefs(context).edit().putString(KEY_MESSAGES, gson.toJson(messages)).apply();
    }

    private SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
