/*
 * Hosts the notification-type picker as a full-width dialog. When its view is created it logs an
 * open event, shows a grant-access banner if the app is not among the enabled notification
 * listeners, and fills a RecyclerView with NotificationDialogAdapter preselected to the stored
 * notification type. The listener from setListener is handed to the adapter at that moment, so it
 * must be set before the view is created; a later call does not reach the adapter.
 */
package com.lanvivel.android.clove.ui.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;

import com.renvaria.android.titanwe.R;

import unnamed.AppContext;
import unnamed.AppPreferences;
import unnamed.AppUtils;

public class NotificationSelectDialog extends DialogFragment{
    private RecyclerView notifyRecycler;
    private NotificationSelectListener mListener;
    private RelativeLayout notificationGrantLayout;
    private Button grantAccess;

    /**
     * Takes no arguments; the listener is supplied separately through setListener.
     */
    public static NotificationSelectDialog newInstance() {
        NotificationSelectDialog dialogFragment = new NotificationSelectDialog();
        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // setStyle must be called before the dialog is built, so it comes ahead of super.onCreate
        // to apply the NotificationDialog theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.NotificationDialog);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The dialog already exists by onCreateView, so its window is stretched here to full width
        // and content height.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // Inflated without a parent; the size comes from the window attributes set above.
        View inflatedView = inflater.inflate(R.layout.notification_dialog, null, false);

        return inflatedView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setCancelable(true);
        AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.OPEN,
                CloveAnalyticsModel.create().setScreenName2(Screen.select_phone_alert_profile.toString()));
        notificationGrantLayout=(RelativeLayout)view.findViewById(R.id.notification_grant_layout);
        grantAccess=(Button)view.findViewById(R.id.grant_access);
        try {
            // The secure setting lists enabled listener components, and a substring match on the
            // package name counts as granted.
            String notListeners = Settings.Secure.getString(getActivity().getContentResolver(),
                    "enabled_notification_listeners");

            if (notListeners.contains(AppContext.getContext().getPackageName())) {
                notificationGrantLayout.setVisibility(View.GONE);
            } else {
                notificationGrantLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any failure, such as a null value when the setting is unset, shows the banner so
            // that access can still be requested.
            notificationGrantLayout.setVisibility(View.VISIBLE);
        }
        grantAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP,
                        CloveAnalyticsModel.create().setScreenName2(Screen.select_phone_alert_profile.toString())
                                .setUiElementName2(UiElement.grant_notification_access.toString())
                                .setDescriptionKey2(Description.open_notification_access_settings.toString()));
                // Raw action string for the system screen that manages notification-listener
                // access.
                startActivity(new Intent(
                        "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));

            }
        });
        notifyRecycler = (RecyclerView) view.findViewById(R.id.notification_recycler);
        notifyRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Safe to declare because the adapter always holds five rows.
        notifyRecycler.setHasFixedSize(true);
        NotificationDialogAdapter adapter = new NotificationDialogAdapter(getActivity(), mListener);
        notifyRecycler.setAdapter(adapter);
        // Must follow setAdapter and seeds selectedItem before the first bind; the stored type's
        // getName matches one of the adapter titles, which also come from getName.
        adapter.setSelectedItem(AppPreferences.getNotificationType(getActivity()).getName());
    }

    public void setListener(NotificationSelectListener listener) {
        mListener = listener;
    }
}
