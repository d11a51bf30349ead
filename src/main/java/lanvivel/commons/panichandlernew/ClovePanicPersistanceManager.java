/*
 * Keeps a process-wide list of received PanicMessage objects in memory and mirrors it as Gson JSON
 * under one key in a private SharedPreferences file. The list loads lazily: every public method
 * first loads it if the field is still null, so any of them can be called first. Messages are
 * keyed by panic code. Adding a message removes an earlier entry with the same code and inserts
 * the new one at index 0, so the most recently added message comes first.
 */
package lanvivel.commons.panichandlernew;

import android.content.Context;
import android.content.SharedPreferences;

import lanvivel.commons.smsmodule.PanicMessage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import unnamed.Logger;

public class ClovePanicPersistanceManager {

    private static final String PANIC_PREF_KEY = "clove-panic";

    private static final String PANIC_PREFERENCES_FILE_NAME = "clove-panic-preferences";

    private static final String TAG = ClovePanicPersistanceManager.class.getName();

    /**
     * Created eagerly when the class loads; getInstance only returns this one instance.
     */
    private static ClovePanicPersistanceManager clovePanicPersistenceManager = new ClovePanicPersistanceManager();

    public synchronized static ClovePanicPersistanceManager getInstance() {
        return clovePanicPersistenceManager;
    }


    private ArrayList<PanicMessage> mPanicMessages = null;
    Gson gson = new Gson();

    private ClovePanicPersistanceManager() {}

    private void saveToPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PANIC_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        try {
            if (mPanicMessages == null) {
                return;
            }
            // The whole list is written each time. commit writes synchronously, so the caller
            // waits until the data is stored.
            sharedPreferences.edit().putString(PANIC_PREF_KEY, gson.toJson(mPanicMessages)).commit();
        } catch (Exception e) {
            Logger.log(TAG, "Exception saving inbox to persistence");
        }
    }

    private void loadFromPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PANIC_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        String panicMessagesStr = sharedPreferences.getString(PANIC_PREF_KEY, null);

        // With no stored value, the list starts empty rather than null, so later size and
        // iteration calls work.
        if (panicMessagesStr == null) {
            mPanicMessages = new ArrayList<>();
        } else {
            // The TypeToken keeps the element type, so Gson builds PanicMessage objects rather
            // than generic maps; for a List type Gson creates an ArrayList.
            Type listType = new TypeToken<List<PanicMessage>>() {
            }.getType();
            mPanicMessages = gson.fromJson(panicMessagesStr, listType);
        }
    }

    public ArrayList<PanicMessage> getPanicMessages(Context context) {
        if (mPanicMessages == null) {
            loadFromPreferences(context);
        }
        return mPanicMessages;
    }

    public void addPanicMessage(Context context, PanicMessage panicMessage) {
        if (mPanicMessages == null) {
            loadFromPreferences(context);
        }
        // Removing before inserting keeps panic codes unique. Adding code X twice leaves one X
        // entry, at index 0. When an old entry exists, the list is saved twice: once in remove and
        // once below.
        removePanicMessage(context, panicMessage.getPanicCode());
        mPanicMessages.add(0, panicMessage);
        saveToPreferences(context);
    }

    public PanicMessage findPanicMessage(Context context, String panicMessageId) {
        if (mPanicMessages == null) {
            loadFromPreferences(context);
        }
        PanicMessage existingPanicMsg = null;
        for (PanicMessage panicMessage : mPanicMessages) {
            // Each stored message needs a non-null panic code, because equals is called on it.
            if (panicMessage.getPanicCode().equals(panicMessageId)) {
                existingPanicMsg = panicMessage;
                break;
            }
        }
        return existingPanicMsg;
    }

    public void removePanicMessage(Context context, String panicMessageId) {
        if (mPanicMessages == null) {
            loadFromPreferences(context);
        }
        PanicMessage existingPanicMsg = null;
        for (PanicMessage oldMsg : mPanicMessages) {
            if (oldMsg.getPanicCode().equals(panicMessageId)) {
                existingPanicMsg = oldMsg;
                break;
            }
        }
        if (existingPanicMsg != null) {
            Logger.log("PanicDebug", "removing " + panicMessageId);
            // Only the first match is removed, which is enough while addPanicMessage keeps codes
            // unique.
            mPanicMessages.remove(existingPanicMsg);
            saveToPreferences(context);
        }
    }


    public int getPanicMessageCount(Context context) {
        if (mPanicMessages == null) {
            loadFromPreferences(context);
        }
        return mPanicMessages.size();
    }

    /**
     * Returns true only if every message reports isSecondLevel; an empty list also gives true.
     */
    public boolean allResolved(Context context) {
        if (mPanicMessages == null) {
            loadFromPreferences(context);
        }
        for (PanicMessage panicMessage : mPanicMessages) {
            if (!panicMessage.isSecondLevel()) {
                return false;
            }
        }
        return true;
    }

    public String getFirstPanicMessageId(Context context) {
        if (mPanicMessages == null) {
            loadFromPreferences(context);
        }
        // Index 0 holds the most recently added message; null is returned when the list is empty.
        if (mPanicMessages.size() > 0) {
            return mPanicMessages.get(0).getPanicCode();
        }
        return null;
    }
}
