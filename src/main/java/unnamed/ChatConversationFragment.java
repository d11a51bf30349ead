/*
 * Plays a scripted chat from a string-array resource one message at a time, and reports its end
 * and its guardian step to the host activity through ConversationListener. onCreate parses the
 * script into conversation, and onCreateView builds the list and reveals the first message.
 * advanceConversation then moves currentIndex forward. When a message has no reply text it
 * schedules itself again after a 3 s typing pause; otherwise it waits for the proceed button. The
 * button either schedules the next step or runs the message's action, and loadGuardians resumes
 * the chat after the guardian step.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.model.server.MyNomineeModel;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

public class ChatConversationFragment extends BaseFragment implements ChatOnboardingAdapter.ItemClickListener {
    private static final String LOG_TAG = "kw";
    private RecyclerView recyclerView;
    private ChatOnboardingAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ArrayList<ChatOnboardingItem> conversation = new ArrayList<>();
    private TextView inputText;
    private View proceedButton;

    /**
     * Starts at -1 so the first advanceConversation call shows item 0; with a three-item script,
     * pressing the proceed button at index 2 ends the chat.
     */
    private int currentIndex = -1;
    /**
     * Carries the advances scheduled by the proceed button and by loadGuardians, while
     * delayHandler carries the self-repeating advances for messages with no reply text; both are
     * cleared on detach.
     */
    Handler handler = new Handler();
    Handler delayHandler = new Handler();
    private View bottomLayout;

    private ArrayList<MyNomineeModel> guardians;
    private String guardianName;
    private int guardianCount = 0;
    ConversationListener listener = null;

    public ChatConversationFragment() {
        // Required empty public constructor
    }

    public static ChatConversationFragment newInstance() {
        return new ChatConversationFragment();
    }

    @Override
    public String getScreenName() {
        return LOG_TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        // Each entry must split on the delimiter resource into exactly five parts; the first part
        // is parsed as an int, so a non-numeric first part throws NumberFormatException out of
        // onCreate.
        String[] conversationStrings = getResources().getStringArray(R.array.clove_conversation);
        if (conversationStrings != null) {
            for (int i = 0; i < conversationStrings.length; i++) {
                String convItem = conversationStrings[i];
                String[] parts = convItem.split(getString(R.string.conversation_delimeter));
                // Entries with any other part count are logged and skipped, so the list can be
                // shorter than the resource array and indices count only the kept entries.
                if (parts.length != 5) {
                    Logger.log(LOG_TAG, "Invalid conversation string " + parts[0]);
                    continue;
                }
                ChatOnboardingItem chatOnboardingItem = new ChatOnboardingItem(Integer.parseInt(parts[0].trim()), parts[1].trim(), parts[2].trim(), parts[3].trim(), parts[4].trim());
                conversation.add(chatOnboardingItem);
            }
            Logger.log(LOG_TAG, "Loaded Conversation = " + conversation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat_on_boarding, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.chat_recycler_view);
        adapter = new ChatOnboardingAdapter(conversation, this);
        bottomLayout = view.findViewById(R.id.chat_bottom_ll);
        inputText = (TextView) view.findViewById(R.id.chat_input_tv);
        inputText.setText("");
        proceedButton = view.findViewById(R.id.chat_proceed_iv);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On the last message the button ends the chat, and pending steps on both handlers
                // are dropped first so none runs after onConversationFinished.
                if (currentIndex == conversation.size() - 1) {
                    delayHandler.removeCallbacksAndMessages(null);
                    handler.removeCallbacksAndMessages(null);
                    listener.onConversationFinished();
                    return;
                }

                // A message with action "NONE" moves on after the 3 s typing pause; any other
                // action goes to handleCurrentAction and the chat does not advance here.
                if (conversation.get(currentIndex).getAction().equals("NONE")) {
                    showTyping();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            advanceConversation();
                        }
                    }, 3000);
                } else {
                    handleCurrentAction();
                }
            }
        });
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The first message is revealed as soon as the view exists, so the conversation must
        // already be loaded in onCreate. A fragment restored with its screen goes on from the
        // message it showed.
        if (savedInstanceState != null) {
            // Example: a saved index of 4 becomes 3 here, and the advanceConversation call below
            // raises it back to 4.
            currentIndex = savedInstanceState.getInt("currentIndex", 0) - 1;
        }
        advanceConversation();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView so a recreated fragment resumes at this message.
        outState.putInt("currentIndex", currentIndex);
    }

    private void handleCurrentAction() {
        String action = conversation.get(currentIndex).getAction();
        // Empty or "NONE" actions do nothing; only ADD_ATLEAST_FIVE_GUARDIANS reaches the
        // listener, with false, and the police-call cases and unknown actions have no effect.
        if (AppUtils.isNullOrEmpty(action) || action.equals("NONE")) {
            return;
        }
        switch (action) {
            case "ADD_ATLEAST_FIVE_GUARDIANS":
                notifyListener(false);
                break;
            case "POLICE_CALL_OK":
                break;
            case "POLICE_CALL_NOK":
                break;
            default:
                break;
        }
    }

    private void showTyping() {
        // On the last message the button stays enabled and the input text is kept, so the button
        // can still end the chat; the footer is shown in every case.
        if (currentIndex < conversation.size() - 1) {
            proceedButton.setEnabled(false);
            inputText.setText("......other side is typing.....");
        }
        adapter.setShowFooter(true);
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(currentIndex);
    }

    private void advanceConversation() {

        // At the end of the script only delayHandler is cleared before the listener is told the
        // chat is over.
        if (currentIndex == conversation.size() - 1) {
            delayHandler.removeCallbacksAndMessages(null);
            listener.onConversationFinished();
            return;
        }
        adapter.setShowFooter(false);

        // currentIndex rises by exactly one per call, and the adapter is given the new value each
        // time.
        currentIndex++;
        adapter.setItemCount(currentIndex);
        recyclerView.smoothScrollToPosition(currentIndex);

        // A blank reply text means no user step: the button is disabled and this method runs again
        // after 3000 ms, so a run of such messages plays out one every 3 s until a message with
        // reply text or the end.
        if (AppUtils.isNullOrEmpty(conversation.get(currentIndex).getReplyText().trim())) {
            proceedButton.setEnabled(false);
            inputText.setText("......other side is typing.....");
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    advanceConversation();
                }
            }, 3000);
        } else {
            proceedButton.setEnabled(true);
            // The reply text is shown in the input field, and the proceed button moves the chat
            // on.
            inputText.setText(conversation.get(currentIndex).getReplyText());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ConversationListener; any other context throws a
        // RuntimeException on attach.
        if (context instanceof ConversationListener) {
            listener = (ConversationListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement CloveConversationFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pending steps are dropped before listener is cleared, since each of them can end in a
        // listener call.
        handler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        listener = null;
    }

    @Override
    public void onItemClick(ChatOnboardingItem item) {
        // Null items and items with a blank or "NONE" action are only logged.
        if (item == null || AppUtils.isNullOrEmpty(item.getAction().trim()) || item.getAction().trim().equals("NONE")) {
            Logger.log(LOG_TAG, "No Action for " + item);
            return;
        }
    }

    private void notifyListener(boolean val) {
        listener.onGuardianStatusChanged(val);
    }


    /**
     * Reloads nominees from preferences. If the list is empty, a retry
     * toast appears and the chat stays put. Otherwise the first guardian's name and the count are
     * kept and the chat advances after the 3 s typing delay.
     */
    public void loadGuardians() {
        guardians = AppPreferences.getNominees(getActivity());
        adapter.setGuardianCount(guardians.size());
        if (guardians.size() == 0) {
            showToast("Your Guardian selection failed, try again");
        } else {
            guardianName = guardians.get(0).getNomineeName();
            guardianCount = guardians.size();
            showTyping();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    advanceConversation();
                }
            }, 3000);
        }
    }

    private void showToast(String string) {
        // A separate local Handler cancels the toast after 1000 ms, cutting it shorter than
        // Toast.LENGTH_SHORT; any exception from cancel is ignored.
        final Toast toast = makeToast(string, Toast.LENGTH_SHORT);
        toast.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    toast.cancel();
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    /**
     * Implemented by the host activity: onGuardianStatusChanged(false) is sent for the guardian
     * action, and onConversationFinished is sent when the chat ends.
     */
    public interface ConversationListener {
        void onGuardianStatusChanged(boolean status);
        void onConversationFinished();
    }
}
