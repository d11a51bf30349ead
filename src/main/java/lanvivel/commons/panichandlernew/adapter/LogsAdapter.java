/*
 * Shows a list of guardian action records as log rows, each with a time and a sentence saying
 * which action was taken and by whom. setGuardianActions hands a new list to the base adapter and
 * redraws it. inflateViewHolder builds a LogsHolder from the row layout, and its bind fills one
 * row. The needy person's name given to the constructor is kept and put into the driving messages.
 * A null record switches the row to its "no action" view.
 */
package lanvivel.commons.panichandlernew.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lanvivel.commons.panichandlernew.GuardianAction;
import lanvivel.commons.panichandlernew.GuardianActionResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.BaseListAdapter;
import unnamed.BaseViewHolder;

public class LogsAdapter extends BaseListAdapter {

    /**
     * Starts empty and is replaced by the constructor argument; it is read only when building the
     * IS_DRIVING_TO_NEEDY messages, where a null name would print as "null".
     */
    String mNeedyName = "";

    @Override
    public BaseViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        return createLogsHolder(inflater, parent, viewType);
    }

    public LogsAdapter(Context ctx, String needyName) {
        super(ctx);
        this.mNeedyName = needyName;
    }

    /**
     * Shows the given actions in place of the current ones.
     */
    public void setGuardianActions(List<GuardianActionResponse> guardianActions) {
        // The whole data set is swapped, so notifyDataSetChanged is needed to redraw every visible
        // row rather than a changed range.
        setData(guardianActions);
        notifyDataSetChanged();
    }

    public LogsHolder createLogsHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // Passing false uses the parent only for layout params; the list attaches the row view
        // itself.
        return new LogsHolder(inflater.inflate(AppResources.layout.panic_logs_list_item, parent, false));
    }

    public class LogsHolder extends BaseViewHolder<GuardianActionResponse> {
        public TextView logMsgTv;
        public TextView logTimeTv;
        public TextView noActionTv;

        public LogsHolder(View itemView) {
            super(itemView);

            // The three views are looked up once per holder and reused each time the holder is
            // bound to another record.
            logMsgTv = (TextView) itemView.findViewById(AppResources.id.alert_msg);
            logTimeTv = (TextView) itemView.findViewById(AppResources.id.time);
            noActionTv = (TextView) itemView.findViewById(AppResources.id.noAction);
        }

        @Override
        public void bind(Context ctx, GuardianActionResponse obj) {
            if (obj != null) {
                // Visibility is set in both branches because holders are recycled: a row last
                // bound to null must show its message and time views again.
                noActionTv.setVisibility(View.GONE);
                logMsgTv.setVisibility(View.VISIBLE);
                logTimeTv.setVisibility(View.VISIBLE);
                try {
                    // The parser reads the timestamp as UTC with milliseconds and a literal Z. For
                    // example, a value ending in 14:05:00.000Z parses as 14:05 UTC.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    SimpleDateFormat stf = new SimpleDateFormat("hh:mm a");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    stf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // This last zone setting is the one the formatter uses, so the UTC instant is
                    // shown in device time. The 14:05 UTC example shows as 04:05 PM on a UTC+2
                    // device.
                    stf.setTimeZone(TimeZone.getDefault());
                    sdf.parse(obj.getActionTakenOn());
                    logTimeTv.setText(stf.format(sdf.parse(obj.getActionTakenOn())));
                } catch (ParseException e) {
                    // If parsing fails, the time view keeps whatever text it already had.
                    e.printStackTrace();
                }
                // The action string is matched against the enum names. An action matching none of
                // the four leaves the message text unchanged.
                if (obj.getActionTaken().equals(GuardianAction.ALERTED_ANGELS.toString())) {
                    // The signed-in user's id from preferences is compared with the record's user
                    // id to choose the "You" wording over the actor's name.
                    if (AppPreferences.getUserModel(ctx).getUserId().equals(obj.getUserId())) {
                        String title = String.format("%1$s have alerted all Safety Contacts in the Safety Network.",
                                "You");
                        logMsgTv.setText(title);
                    } else {
                        // Uses the localized template from resources, filled with the actor's
                        // name.
                        String title = String.format(ctx.getString(AppResources.string.panic_alert_contacts_title),
                                obj.getName());
                        logMsgTv.setText(title);
                    }

                } else if (obj.getActionTaken().equals(GuardianAction.CALLED_POLICE.toString())) {
                    if (AppPreferences.getUserModel(ctx).getUserId().equals(obj.getUserId())) {
                        String title = String.format("%s have called Police",
                                "You");
                        logMsgTv.setText(title);
                    } else {
                        String title = String.format("%s has called Police",
                                obj.getName());
                        logMsgTv.setText(title);
                    }

                } else if (obj.getActionTaken().equals(GuardianAction.CALLED_SECURITY.toString())) {
                    if (AppPreferences.getUserModel(ctx).getUserId().equals(obj.getUserId())) {
                        String title = String.format("%s have alerted Security",
                                "You");
                        logMsgTv.setText(title);
                    } else {
                        String title = String.format("%s has alerted Security",
                                obj.getName());
                        logMsgTv.setText(title);
                    }
                } else if (obj.getActionTaken().equals(GuardianAction.IS_DRIVING_TO_NEEDY.toString())) {
                    if (AppPreferences.getUserModel(ctx).getUserId().equals(obj.getUserId())) {
                        // Both driving variants add the needy name stored at construction.
                        String title = String.format("%s are driving to %s",
                                "You", mNeedyName);
                        logMsgTv.setText(title);
                    } else {
                        String title = String.format("%s is driving to %s",
                                obj.getName(), mNeedyName);
                        logMsgTv.setText(title);
                    }
                }
            } else {
                // A null record hides the message and time and shows the placeholder instead.
                noActionTv.setVisibility(View.VISIBLE);
                logMsgTv.setVisibility(View.GONE);
                logTimeTv.setVisibility(View.GONE);
            }
        }
    }

}
