/*
 * Backs the notification-type picker list with five fixed rows held in three parallel arrays. Row
 * i shows notificationTitles[i] with notifyIcons[i], or with notifySelIcons[i] when its title
 * equals selectedItem. Tapping the row body selects it, rebinds every row, logs analytics and
 * reports the matching NotificationType to the listener. Tapping the setting area or the arrow
 * does the same and then, except for ON and OFF, opens the profile manager on a tab picked by
 * type. setSelectedItem must run before the first bind, because bindItem calls equals on
 * selectedItem.
 */
package com.lanvivel.android.clove.ui.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.model.entities.NotificationType;

import com.renvaria.android.titanwe.R;

import unnamed.AppUtils;
import unnamed.Navigator;

public class NotificationDialogAdapter extends RecyclerView.Adapter<NotificationDialogAdapter.DialogViewHolder> {
    private final Context context;
    /**
     * Unselected icons, in the same row order as notificationTitles.
     */
    private final int[] notifyIcons;
    /**
     * Row titles in display order CUSTOMISE, AT_HOME, AT_WORK, ON, OFF; the array length sets the
     * item count, and the titles double as selection keys.
     */
    private final String[] notificationTitles;
    private final int[] notifySelIcons;
    /**
     * Title of the highlighted row, compared by string equality in bindItem; null until
     * setSelectedItem is called.
     */
    private String selectedItem;
    public final static int HOME = 0;
    public final static int MEETING = 1;
    public final static int AT_WORK = 1;
    public final static int CUSTOM = 2;
    private final NotificationSelectListener listener;
    /**
     * Profile-manager tab set in handleSettingClick: 2 for CUSTOMISE, 1 for AT_WORK, 0 for any
     * other type that reaches the manager.
     */
    private int tabIndex;

    public NotificationDialogAdapter(Context context, NotificationSelectListener listener) {
        this.context = context;
        this.listener = listener;
        notifyIcons = new int[]{R.drawable.custom_icon, R.drawable.home_icon,
                R.drawable.office_grey, R.drawable.all_icon, R.drawable.none_icon};
        notificationTitles = new String[]{NotificationType.CUSTOMISE.getName(), NotificationType.AT_HOME.getName(),
                NotificationType.AT_WORK.getName(), NotificationType.ON.getName(), NotificationType.OFF.getName()};
        notifySelIcons = new int[]{R.drawable.custom_icon_white, R.drawable.home_sel,
                R.drawable.office, R.drawable.all_selected, R.drawable.none_selected};

    }


    @Override
    public DialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(DialogViewHolder holder, int position) {

        bindItem(holder, position);
    }

    public DialogViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself; parent is
        // still passed so the layout params are resolved against it.
        View menuView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_typeselection_dialog, parent, false);

        return new DialogViewHolder(menuView);
    }

    public void bindItem(final DialogViewHolder holder, final int position) {
        final String title = notificationTitles[position];
        holder.title.setText(title);
        // For example, with selectedItem equal to notificationTitles[1], only row 1 gets
        // notifySelIcons[1], the set-arrow and both dividers.
        if (selectedItem.equals(notificationTitles[position])) {
            holder.icon.setImageResource(notifySelIcons[position]);
            holder.arrow.setImageResource(R.drawable.configure_set);
            holder.title.setTextColor(context.getResources().getColor(R.color.clove_fg_text_color));
            holder.divider.setVisibility(View.VISIBLE);
            holder.dividerTop.setVisibility(View.VISIBLE);

        } else {
            holder.icon.setImageResource(notifyIcons[position]);
            holder.rootLayout.setBackgroundResource(R.color.transparent_background);
            holder.arrow.setImageResource(R.drawable.configure_not_set);
            holder.title.setTextColor(context.getResources().getColor(R.color.clove_fg_text_color));
            holder.divider.setVisibility(View.GONE);
            holder.dividerTop.setVisibility(View.GONE);


        }
        // Rows 3 and 4 (ON and OFF) never open the profile manager, so their arrow is hidden; the
        // check compares titles, so it relies on the titles being distinct.
        if (title.equals(notificationTitles[3]) || title.equals(notificationTitles[4])) {
            holder.arrow.setVisibility(View.GONE);
        } else {
            holder.arrow.setVisibility(View.VISIBLE);
        }
        // Listeners are reattached on every bind because holders are recycled, and each one
        // captures the position of the current bind.
        holder.settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSettingClick(position);
            }
        });
        holder.arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSettingClick(position);
            }
        });
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setSelectedItem calls notifyDataSetChanged, so every row is rebound with the new
                // highlight before the listener is told.
                setSelectedItem(notificationTitles[position]);
                trackNotificationSetting(notificationTitles[position]);
                AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP,
                        CloveAnalyticsModel.create().setScreenName2(Screen.select_phone_alert_profile.toString())
                                .setUiElementName2(typeAt(position).getName())
                                .setDescriptionKey2(Description.selected_phone_alert_profile.toString())
                                .addParameter("kh_alert_profile_new", typeAt(position).getName()));
                // The listener is null when the dialog's setListener was not called before this
                // adapter was built.
                if (listener != null)
                    listener.onTypeSelected(typeAt(position));

            }
        });

    }

    /**
     * Selects the row exactly as a body tap does, then routes by type. ON and OFF stop after
     * notifying the listener, while other types set tabIndex, log a configure tap and open the
     * profile manager. For example, a position equal to AT_WORK.getIndex() gives tabIndex 1 and
     * the office-profile analytics keys.
     */
    public void handleSettingClick(int position) {
        String screenKeyName = null;
        String selKeyName = null;
        setSelectedItem(notificationTitles[position]);
        trackNotificationSetting(notificationTitles[position]);
        if (listener != null)
            listener.onTypeSelected(typeAt(position));
        if (position == NotificationType.OFF.getIndex()) {
            return;
        } else if (position == NotificationType.ON.getIndex()) {
            return;
        } else if (position == NotificationType.CUSTOMISE.getIndex()) {
            tabIndex = 2;
            screenKeyName = Description.open_manage_custom_profile_list.toString();
            selKeyName = UiElement.custom_profile_setting_button.toString();
            trackConfigureListTap(NotificationType.CUSTOMISE);
        } else if (position == NotificationType.AT_WORK.getIndex()) {
            tabIndex = 1;
            screenKeyName = Description.open_manage_office_profile_list.toString();
            selKeyName = UiElement.office_profile_setting_button.toString();
            trackConfigureListTap(NotificationType.AT_WORK);
        } else {
            // Reached for AT_HOME and for any position not matched above; it uses the
            // custom-profile analytics keys with tab 0.
            tabIndex = 0;
            screenKeyName = Description.open_manage_custom_profile_list.toString();
            selKeyName = UiElement.custom_profile_setting_button.toString();
            trackConfigureListTap(NotificationType.AT_HOME);
        }
        if (screenKeyName != null && selKeyName != null)
            AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP,
                    CloveAnalyticsModel.create().setScreenName2(Screen.select_phone_alert_profile.toString())
                            .setUiElementName2(selKeyName)
                            .setDescriptionKey2(screenKeyName));
        Navigator.openProfileManager(context, tabIndex);
        if (listener != null)
            listener.onManageOpened();
    }


    /**
     * Maps a position to a type by comparing it with each type's getIndex; a position that matches
     * none of CUSTOMISE, AT_WORK, AT_HOME or OFF yields ON.
     */
    public NotificationType typeAt(int index) {
        if (index == NotificationType.CUSTOMISE.getIndex()) {
            return NotificationType.CUSTOMISE;
        } else if (index == NotificationType.AT_WORK.getIndex()) {
            return NotificationType.AT_WORK;
        } else if (index == NotificationType.AT_HOME.getIndex()) {
            return NotificationType.AT_HOME;
        } else if (index == NotificationType.OFF.getIndex()) {
            return NotificationType.OFF;
        }
        return NotificationType.ON;
    }
    @Override
    public int getItemCount() {
        return notificationTitles.length;
    }

    /**
     * Replaces the selection key and rebinds all rows; the value should be one of
     * notificationTitles, otherwise no row is highlighted.
     */
    public void setSelectedItem(String selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's child views once per inflation so bindItem does no repeated findViewById;
     * the toggle button is hidden in every row.
     */
    public class DialogViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public ImageView icon;
        public TextView title;
        public ImageView arrow;
        public RelativeLayout settingLayout;
        public ImageView toggleButton;
        public ImageView divider;
        public ImageView dividerTop;


        public DialogViewHolder(View viewItem) {
            super(viewItem);
            rootLayout = (RelativeLayout) viewItem.findViewById(R.id.notification_root_layout);
            icon = (ImageView) viewItem.findViewById(R.id.notification_icon);
            title = (TextView) viewItem.findViewById(R.id.title_notification);
            arrow = (ImageView) viewItem.findViewById(R.id.notify_right_arrow);
            settingLayout = (RelativeLayout) viewItem.findViewById(R.id.notify_setting_layout);
            toggleButton = (ImageView) viewItem.findViewById(R.id.toggle_button);
            toggleButton.setVisibility(View.GONE);
            divider = (ImageView) viewItem.findViewById(R.id.notification_divider);
            dividerTop = (ImageView) viewItem.findViewById(R.id.notification_divider1);

        }
    }
    private void trackConfigureListTap(NotificationType type) {
        // Logs through logAnalyticsEvent rather than logNewAnalyticsEvent, with a label of
        // "Configure_List_" followed by the type name.
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, String.format("Configure_List_%1$s", type.getName()), "C12_home", "dialog");
    }
    private void trackNotificationSetting(String setting){
        // Same form for a selection, with a label of "Notifications_Setting_" followed by the row
        // title passed in.
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, String.format("Notifications_Setting_%1$s", setting), "C12_home", "dialog");
    }

}
