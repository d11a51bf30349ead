/*
 * Robolectric test that shows NotificationSelectDialog in a bare FragmentActivity and records what
 * its listener is told, then opens ChooseContactsForNotify from the intent the dialog started. It
 * picks contacts from those put in AppSessionHolder, checks which preference list they are saved
 * to, and reopens the screen to check their order and marks. RecyclerViews are measured and laid
 * out by hand before rows are read, since children exist only after layout.
 */
package com.lanvivel.android.clove.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvivel.android.clove.ui.features.ChooseContactsForNotify;
import com.renvaria.android.titanwe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanvivel.commons.model.entities.NotificationType;
import unnamed.AppPreferences;
import unnamed.AppSessionHolder;
import unnamed.ContactItem;
import unnamed.PrefKey;

/** Choosing the watch's phone-notification profile and its contacts, as the home tile opens it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSelectDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A fixed 480 by 1600 exact size is large enough for every row here; it is called again after
     * clicks so rows are rebound before reading.
     */
    private static RecyclerView list(View root, int id) {
        RecyclerView list = (RecyclerView) root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private ChooseContactsForNotify openContacts(Intent intent) {
        // Idling after setup runs posted work, so the list is filled before it is read.
        ChooseContactsForNotify screen = Robolectric.buildActivity(ChooseContactsForNotify.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * The row index is the child index, which follows the shown order.
     */
    private static String name(RecyclerView contacts, int row) {
        return ((TextView) contacts.getChildAt(row).findViewById(R.id.contact_name_tv)).getText().toString();
    }

    private static boolean shownSelected(RecyclerView contacts, int row) {
        ImageView icon = (ImageView) contacts.getChildAt(row).findViewById(R.id.contact_guardian_selected_iv);
        // A row is chosen when its icon was created from selected_button.
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.selected_button;
    }

    @Test
    public void profileChoiceAndTheWorkProfilesContacts() {
        // The stored profile is the work one, the one the dialog highlights.
        AppPreferences.saveNotificationType(app, NotificationType.AT_WORK);
        ActivityController<FragmentActivity> home = Robolectric.buildActivity(FragmentActivity.class).setup();
        final List<Object> told = new ArrayList<>();
        NotificationSelectDialog dialog = NotificationSelectDialog.newInstance();
        dialog.setListener(new NotificationSelectListener() {
            @Override
            public void onTypeSelected(NotificationType type) {
                told.add(type);
            }

            @Override
            public void onManageOpened() {
                told.add("manage");
            }
        });
        dialog.show(home.get().getSupportFragmentManager(), NotificationSelectDialog.class.getSimpleName());
        shadowOf(Looper.getMainLooper()).idle();

        // Without notification access the grant prompt shows; the stored profile is highlighted.
        View root = dialog.getView();
        // The test never grants notification access, so the grant prompt shows.
        assertEquals(View.VISIBLE, root.findViewById(R.id.notification_grant_layout).getVisibility());
        RecyclerView profiles = list(root, R.id.notification_recycler);
        assertEquals(5, profiles.getChildCount());
        String[] titles = new String[5];
        for (int row = 0; row < 5; row++) {
            titles[row] = ((TextView) profiles.getChildAt(row).findViewById(R.id.title_notification)).getText().toString();
            int divider = profiles.getChildAt(row).findViewById(R.id.notification_divider).getVisibility();
            // Only the third row, OFFICE, shows its divider.
            assertEquals(titles[row], row == 2 ? View.VISIBLE : View.GONE, divider);
        }
        assertEquals(Arrays.asList("CUSTOM", "HOME", "OFFICE", "ALL", "NONE"), Arrays.asList(titles));
        // ALL and NONE have no contact list to manage.
        assertEquals(View.GONE, profiles.getChildAt(3).findViewById(R.id.notify_right_arrow).getVisibility());

        // Tapping a row reports only its type; here HOME gives AT_HOME.
        profiles.getChildAt(1).findViewById(R.id.notification_root_layout).performClick();
        assertEquals(Arrays.<Object>asList(NotificationType.AT_HOME), told);

        told.clear();
        profiles = list(root, R.id.notification_recycler);
        // The OFFICE arrow reports AT_WORK, then "manage", and starts the contacts screen on tab
        // 1.
        profiles.getChildAt(2).findViewById(R.id.notify_right_arrow).performClick();
        assertEquals(Arrays.<Object>asList(NotificationType.AT_WORK, "manage"), told);
        Intent manage = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ChooseContactsForNotify.class.getName(), manage.getComponent().getClassName());
        assertEquals(1, manage.getIntExtra("tabIndex", -1));

        // The contact screen lists these three in this order.
        AppSessionHolder.getInstance().setContacts(new ArrayList<>(Arrays.asList(
                new ContactItem("1", "Asha", "+919800000001", 1L),
                new ContactItem("2", "Ben", "+919800000002", 2L),
                new ContactItem("3", "Chitra", "+919800000003", 3L))));
        ChooseContactsForNotify screen = openContacts(manage);
        RecyclerView contacts = list(screen.getWindow().getDecorView(), R.id.notify_contacts_lv);
        // Done stays hidden until something is chosen.
        assertEquals(View.GONE, screen.findViewById(R.id.done_buttonlayout).getVisibility());
        // Rows 1 and 2 are Ben and Chitra.
        contacts.getChildAt(1).performClick();
        contacts.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.done_buttonlayout).getVisibility());
        screen.findViewById(R.id.done_button).performClick();
        assertTrue(screen.isFinishing());

        List<String> saved = new ArrayList<>();
        for (ContactItem contact : AppPreferences.getSelectedNotifyContacts(app)) {
            saved.add(contact.getName());
        }
        // Tab 1 saves to the selected-notify list and leaves the home list empty.
        assertEquals(Arrays.asList("Ben", "Chitra"), saved);
        assertEquals(0, AppPreferences.getContacts(app, PrefKey.SELECTED_HOME_CONTACTS_FOR_NOTIFY).size());

        // Opened again, the saved contacts come first and show as chosen.
        contacts = list(openContacts(manage).getWindow().getDecorView(), R.id.notify_contacts_lv);
        // Saved contacts now come before Asha.
        assertEquals("Ben", name(contacts, 0));
        assertEquals("Chitra", name(contacts, 1));
        assertTrue(shownSelected(contacts, 0));
        assertTrue(shownSelected(contacts, 1));
        assertFalse(shownSelected(contacts, 2));
    }
}
