/*
 * Lets the user pick phone contacts for one of three notification lists (home, work, custom) and
 * saves the pick for the tab being shown. onCreate reads the starting tab from the intent extra
 * "tabIndex", styles the tab bar, and wires the search box, Done button and tab clicks, with the
 * tabs disabled until contacts arrive. onStart takes the contact list from the session holder or
 * loads it on a background task. populateContacts then builds the adapter, and
 * loadSelectedContacts reads the current tab's saved list from preferences. The working selection
 * lives in selectedContacts; tabIndex picks the preference key, screen name and analytics label,
 * and Done writes the selection back under that key.
 */
package com.lanvivel.android.clove.ui.features;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.model.entities.NotificationType;

import com.lanvivel.android.clove.ui.guardianinvite.CloveContactSelectInterface;
import com.renvaria.android.titanwe.R;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppPreferences;
import unnamed.AppSessionHolder;
import unnamed.AppUtils;
import unnamed.ContactItem;
import unnamed.ContactSelectAdapter;
import unnamed.Logger;
import unnamed.PrefKey;

/**
 * This class is to show home, work and custom tabs with contacts.
 */
public class ChooseContactsForNotify extends CloveBaseActivity implements View.OnClickListener, CloveContactSelectInterface {
    /**
     * Private copy of all contacts that backs each adapter built here; it is replaced in onStart
     * and populateContacts.
     */
    ArrayList<ContactItem> allContacts;
    ContactSelectAdapter contactAdapter;
    private static final String logTag = "ChooseContactsForNotify";
    private RecyclerView contactsList;
    private LinearLayoutManager layoutManager;
    private LinearLayout homeTab, workTab, customTab;
    private TextView homeTabTitle, workTabTitle, customTabTitle;
    private Toolbar toolbar;
    private LinearLayout doneButtonLayout;
    private Button doneButton;
    /**
     * 0 is home, 1 is work and 2 is custom; this value chooses the preference key, the tab styling
     * and the analytics screen for every step.
     */
    private int tabIndex;
    /**
     * Selection for the current tab only; loadSelectedContacts replaces it on each tab change, so
     * picks made on one tab and not saved with Done are dropped when another tab is opened.
     */
    private ArrayList<ContactItem> selectedContacts = new ArrayList<>();
    private ImageView homeImage;
    private ImageView workImage, customImage;
    private SearchView searchView;
    /**
     * Cap checked before adding a contact: with 100 already selected, tapping an unselected
     * contact shows a toast and adds nothing.
     */
    private int maxContacts = 100;
    private ProgressBar progressBar;
    /**
     * Analytics label set together with tabIndex; getScreenName returns it only when tabIndex is
     * outside 0 to 2.
     */
    private String screenName;

    /**
     *
     * @return returns The screen name.
     */
    @Override
    public String getScreenName() {
        // For tabs 0 to 2 the Screen enum value is returned, not the screenName string set
        // alongside the tab.
        switch (tabIndex) {
            case 0:
                return Screen.manage_home_profile_list.toString();

            case 1:
                return Screen.manage_office_profile_list.toString();

            case 2:
                return Screen.manage_custom_profile_list.toString();

            default:
                return screenName;
        }
    }

    /**
     * Update the current screen and tab. If user has updated the contact list them save them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contacts_for_notify);
        this.getApplicationContext().getTheme().applyStyle(R.style.NoActionBar, true);
        // Reads the starting tab, defaulting to 0 when the extra is absent; the launching intent
        // must carry an extras bundle, because getExtras() returns null without one.
        tabIndex = getIntent().getExtras().getInt("tabIndex", 0);
        contactsList = (RecyclerView) findViewById(R.id.notify_contacts_lv);
        progressBar = (ProgressBar) findViewById(R.id.notify_contacts_progressbar);
        homeTab = (LinearLayout) findViewById(R.id.home_tab);
        homeImage = (ImageView) findViewById(R.id.home_imageview);
        homeTabTitle = (TextView) findViewById(R.id.home_tab_title);
        workTab = (LinearLayout) findViewById(R.id.work_tab);
        workImage = (ImageView) findViewById(R.id.work_imageview);
        workImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        workTabTitle = (TextView) findViewById(R.id.work_tab_title);
        customTab = (LinearLayout) findViewById(R.id.custom_tab);
        customImage = (ImageView) findViewById(R.id.custom_imageview);
        customTabTitle = (TextView) findViewById(R.id.custom_tab_title);
        doneButtonLayout = (LinearLayout) findViewById(R.id.done_buttonlayout);
        doneButton = (Button) findViewById(R.id.done_button);
        searchView = (SearchView) findViewById(R.id.configure_privacy_searchcontacts);
        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter exists only after contacts are loaded, so typing before then is
                // ignored; the query is lowercased with the device locale before filtering.
                if (contactAdapter != null)
                    contactAdapter.filter(newText.toLowerCase(Locale.getDefault()));
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                contactAdapter.filter(null);
                return false;
            }
        });
        homeTabTitle.setText(getString(R.string.home_title));
        workTabTitle.setText(getString(R.string.work_title));
        customTabTitle.setText(getString(R.string.custom_title));

        // Highlights the starting tab and greys the other two; the same styling is repeated per
        // tab in onClick, so a change to the colours or icons must be made in both places.
        switch (tabIndex) {
            case 0:
                // screenName is assigned before trackConfigureTap because that method logs the
                // field's current value.
                screenName = "C24_Configure Privacy_Home";
                trackConfigureTap(NotificationType.AT_HOME.getName());
                homeTab.setBackgroundResource(R.color.nortification_selected_color);
                homeImage.setImageResource(R.drawable.home_sel_white);
                homeTabTitle.setTextColor(getResources().getColor(R.color.white));
                customTab.setBackgroundResource(R.color.notify_grey_color);
                customImage.setImageResource(R.drawable.custom_icon);// customImage
                customTabTitle.setTextColor(getResources().getColor(R.color.button_gray_background));
                workTab.setBackgroundResource(R.color.notify_grey_color);
                workImage.setImageResource(R.drawable.office_grey);// workImage
                workTabTitle.setTextColor(getResources().getColor(R.color.button_gray_background));// workTabTitle
                break;
            case 1:

                screenName = "C25_Configure Privacy_Work";
                trackConfigureTap(NotificationType.AT_WORK.getName());
                workTab.setBackgroundResource(R.color.nortification_selected_color);
                workImage.setImageResource(R.drawable.office_white);
                workTabTitle.setTextColor(getResources().getColor(R.color.white));
                customTab.setBackgroundResource(R.color.notify_grey_color);
                customImage.setImageResource(R.drawable.custom_icon);// customImage
                customTabTitle.setTextColor(getResources().getColor(R.color.button_gray_background));
                homeTab.setBackgroundResource(R.color.notify_grey_color);
                homeImage.setImageResource(R.drawable.home_icon);
                homeTabTitle.setTextColor(getResources().getColor(R.color.button_gray_background));
                break;
            case 2:
                screenName = "C26_Configure Privacy_Custom";
                trackConfigureTap(NotificationType.CUSTOMISE.getName());
                customTab.setBackgroundResource(R.color.nortification_selected_color);
                customImage.setImageResource(R.drawable.custom_icon_white_sel);
                customTabTitle.setTextColor(getResources().getColor(R.color.white));
                homeTab.setBackgroundResource(R.color.notify_grey_color);
                homeImage.setImageResource(R.drawable.home_icon);
                homeTabTitle.setTextColor(getResources().getColor(R.color.button_gray_background));
                workTab.setBackgroundResource(R.color.notify_grey_color);
                workImage.setImageResource(R.drawable.office_grey);
                workTabTitle.setTextColor(getResources().getColor(R.color.button_gray_background));
                break;
        }
        toolbar = (Toolbar) findViewById(R.id.privacy_toolbar);
        setToolbarTitle(R.string.configure_privacy);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Overwrites the saved list for the current tab with the selection as it stands,
                // then logs which list was updated.
                switch (tabIndex) {
                    case 0:
                        // save home contacts
                        AppPreferences.saveContacts(getApplicationContext(), selectedContacts, PrefKey.SELECTED_HOME_CONTACTS_FOR_NOTIFY);
                        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent
                                .TAP, String
                                .format("Update Configure List - %1$s", NotificationType.AT_HOME.getName()), screenName, "tab");
                        break;
                    case 1:
                        // save work contacts
                        AppPreferences.saveContacts(getApplicationContext(), selectedContacts, PrefKey.SELECTED_WORK_CONTACTS_FOR_NOTIFY);
                        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent
                                .TAP, String
                                .format("Update Configure List - %1$s", NotificationType.AT_WORK.getName()), screenName, "tab");
                        break;
                    case 2:
                        // save custom contacts
                        AppPreferences.saveContacts(getApplicationContext(), selectedContacts, PrefKey.SELECTED_CUSTOM_CONTACTS_FOR_NOTIFY);
                        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent
                                .TAP, String
                                .format("Update Configure List - %1$s", NotificationType.CUSTOMISE.getName()), screenName, "tab");
                        break;
                }
                // The detailed done-button event, carrying the selected count as a string, is
                // logged only when at least one contact is selected.
                if (searchView != null && selectedContacts.size() > 0)
                    logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                            .setScreenName2(getScreenName())
                            .setUiElementName2(UiElement.done_button
                                    .toString())
                            .setDescriptionKey2(Description.update_phone_alert_profile_list.toString())
                            .addParameter("kh_total_selected", selectedContacts.size() + ""));
                makeToast(ChooseContactsForNotify.this,"contacts saved", Toast.LENGTH_LONG).show();
                // Closes the screen once the list is saved and the toast is shown.
                onBackPressed();
            }
        });
        homeTab.setOnClickListener(this);
        workTab.setOnClickListener(this);
        customTab.setOnClickListener(this);
        // Tab clicks build a new adapter from allContacts, so the tabs stay disabled until
        // populateContacts has filled that list and enables them.
        homeTab.setEnabled(false);
        workTab.setEnabled(false);
        customTab.setEnabled(false);
        contactsList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        contactsList.setLayoutManager(layoutManager);
    }

    /**
     * Logs a "Configure <tab> button" tap with the current screenName, so callers set screenName
     * first.
     */
    private void trackConfigureTap(String tabName) {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, String.format("Configure %1$s button", tabName), screenName,
                "dialog");
    }

    /**
     * Load saved contacts. If there are no saved contacts then selected list is empty.
     */
    private void loadSelectedContacts() {
        // Starts from an empty selection; the saved list is used only when it is non-null and
        // non-empty, so a missing or empty preference gives an empty selection, and contactAdapter
        // must already exist before this runs.
        selectedContacts = new ArrayList<ContactItem>();
        ArrayList<ContactItem> savedContacts;
        switch (tabIndex) {
            case 0:
                savedContacts = AppPreferences
                        .getContacts(this, PrefKey.SELECTED_HOME_CONTACTS_FOR_NOTIFY);
                break;
            case 1:
                savedContacts = AppPreferences
                        .getContacts(this, PrefKey.SELECTED_WORK_CONTACTS_FOR_NOTIFY);
                break;
            case 2:
                savedContacts = AppPreferences
                        .getContacts(this, PrefKey.SELECTED_CUSTOM_CONTACTS_FOR_NOTIFY);
                break;
            default:
                savedContacts = new ArrayList<ContactItem>();
        }
        if (savedContacts != null && savedContacts.size() > 0) {
            // The list read from preferences itself becomes the working selection, so later
            // toggles change this list until Done saves it.
            selectedContacts = savedContacts;
        }
        contactAdapter.setSelectedContacts(selectedContacts, true);
        // The Done bar is shown only when something is selected; for example, loading a tab with
        // no saved contacts hides it.
        if (selectedContacts.size() > 0) {
            doneButtonLayout.setVisibility(View.VISIBLE);
        } else {
            doneButtonLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        // Chooses one of three cases: an existing adapter means the screen is returning to view,
        // so nothing is reloaded; no cached session contacts starts a background load; otherwise
        // the cached contacts are copied and shown at once.
        ArrayList<ContactItem> contacts = AppSessionHolder.getInstance().getContacts();
        if (contactAdapter != null) {
            // Contacts are already shown, so the current selection is kept as it is.
        } else if (contacts == null) {
            new LoadContactsTask(this).execute();
        } else {
            allContacts = new ArrayList<ContactItem>();
            allContacts.addAll(contacts);
            populateContacts(allContacts);
        }
        super.onStart();
    }

    /**
     * Toggles the contact in the selected list, up to the maximum number of contacts.
     *
     * @param contactItem the contact item
     */
    @Override
    public void onContactSelected(ContactItem contactItem) {
        Logger.d("DevUser", "Selected " + contactItem.toString());
        // Toggles the contact, with contains and remove relying on ContactItem equality; removing
        // is always allowed, so at the 100-contact cap an already selected contact can still be
        // removed, leaving 99.
        if (selectedContacts.contains(contactItem)) {
            selectedContacts.remove(contactItem);
        } else {
            if (selectedContacts.size() >= maxContacts) {
                makeToast(this, "Cannot add more. Maximum contacts " + maxContacts, Toast.LENGTH_LONG).show();
            } else {
                selectedContacts.add(contactItem);
            }
        }
        // Hands the updated list to the adapter after each toggle, then shows or hides the Done
        // bar to match the new size.
        contactAdapter.setSelectedContacts(selectedContacts, false);
        if (selectedContacts.size() > 0) {
            doneButtonLayout.setVisibility(View.VISIBLE);
        } else {
            doneButtonLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onContactDeselected(ContactItem contactItem) {
        // Applies the same toggle and cap as onContactSelected and refreshes the adapter with the
        // result.
        Logger.d("DevUser", "Selected " + contactItem.toString());
        if (selectedContacts.contains(contactItem)) {
            selectedContacts.remove(contactItem);
        } else {
            if (selectedContacts.size() >= maxContacts) {
                makeToast(this, "Cannot add more. Maximum contacts " + maxContacts, Toast.LENGTH_LONG).show();
            } else {
                selectedContacts.add(contactItem);
            }
        }
        contactAdapter.setSelectedContacts(selectedContacts, false);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Switches tabs: clicking the tab already shown returns at once; otherwise it restyles the
        // bar, rebuilds the adapter over allContacts, reapplies the current search text and loads
        // the new tab's saved selection.
        switch (view.getId()) {
            case R.id.home_tab:
                // check if already selected
                if (tabIndex == 0) {
                    // nothing to do
                    return;
                } else {
                    tabIndex = 0;
                    screenName = "C24_Configure Privacy_Home";
                    trackConfigureTap(NotificationType.AT_HOME.getName());
                    homeTab.setBackgroundResource(R.color.nortification_selected_color);
                    homeImage.setImageResource(R.drawable.home_sel_white);
                    homeTabTitle.setTextColor(getResources().getColor(R.color.white));
                    customTab.setBackgroundResource(R.color.notify_grey_color);
                    customImage.setImageResource(R.drawable.custom_icon);// customImage
                    customTabTitle.setTextColor(getResources().getColor(R.color.button_gray_background));
                    workTab.setBackgroundResource(R.color.notify_grey_color);
                    workImage.setImageResource(R.drawable.office_grey);// workImage
                    workTabTitle.setTextColor(getResources().getColor(R.color.button_gray_background));// workTabTitle

                    // The new adapter is set before loadSelectedContacts, which passes the
                    // selection to contactAdapter.
                    contactAdapter = new ContactSelectAdapter(this, allContacts, this);
                    // Reapplies the text still in the search box so the new list matches what the
                    // user sees typed.
                    contactAdapter.filter(searchView.getQuery().toString());
                    contactsList.setAdapter(contactAdapter);
                    loadSelectedContacts();
                }
                break;

            case R.id.work_tab:
                // check if already selected
                if (tabIndex == 1) {
                    // nothing to do
                    return;
                } else {
                    tabIndex = 1;
                    screenName = "C25_Configure Privacy_Work";
                    trackConfigureTap(NotificationType.AT_WORK.getName());
                    workTab.setBackgroundResource(R.color.nortification_selected_color);
                    workImage.setImageResource(R.drawable.office_white);
                    workTabTitle.setTextColor(getResources().getColor(R.color.white));
                    customTab.setBackgroundResource(R.color.notify_grey_color);
                    customImage.setImageResource(R.drawable.custom_icon);// customImage
                    customTabTitle.setTextColor(getResources().getColor(R.color.button_gray_background));
                    homeTab.setBackgroundResource(R.color.notify_grey_color);
                    homeImage.setImageResource(R.drawable.home_icon);
                    homeTabTitle.setTextColor(getResources().getColor(R.color.button_gray_background));

                    contactAdapter = new ContactSelectAdapter(this, allContacts, this);
                    contactAdapter.filter(searchView.getQuery().toString());
                    contactsList.setAdapter(contactAdapter);
                    loadSelectedContacts();
                }
                break;

            case R.id.custom_tab:
                // check if already selected
                if (tabIndex == 2) {
                    // nothing to do
                    return;
                } else {
                    tabIndex = 2;
                    screenName = "C26_Configure Privacy_Custom";
                    trackConfigureTap(NotificationType.CUSTOMISE.getName());
                    customTab.setBackgroundResource(R.color.nortification_selected_color);
                    customImage.setImageResource(R.drawable.custom_icon_white_sel);
                    customTabTitle.setTextColor(getResources().getColor(R.color.white));
                    homeTab.setBackgroundResource(R.color.notify_grey_color);
                    homeImage.setImageResource(R.drawable.home_icon);
                    homeTabTitle.setTextColor(getResources().getColor(R.color.button_gray_background));
                    workTab.setBackgroundResource(R.color.notify_grey_color);
                    workImage.setImageResource(R.drawable.office_grey);
                    workTabTitle.setTextColor(getResources().getColor(R.color.button_gray_background));

                    contactAdapter = new ContactSelectAdapter(this, allContacts, this);
                    contactAdapter.filter(searchView.getQuery().toString());
                    contactsList.setAdapter(contactAdapter);
                    loadSelectedContacts();
                }
                break;
        }
    }

    /**
     * Populate all  contacts.
     *
     * @param contacts All contacts.
     */
    private void populateContacts(ArrayList<ContactItem> contacts) {
        // Copies the given contacts into a fresh list, builds and filters the adapter, loads the
        // saved selection for the current tab and only then enables the tabs; loadSelectedContacts
        // must come after the adapter is created.
        allContacts = new ArrayList<ContactItem>();
        allContacts.addAll(contacts);
        contactAdapter = new ContactSelectAdapter(this, allContacts, this);
        contactAdapter.filter(searchView.getQuery().toString());
        contactsList.setAdapter(contactAdapter);
        loadSelectedContacts();
        homeTab.setEnabled(true);
        workTab.setEnabled(true);
        customTab.setEnabled(true);
    }

    /**
     * Non-static inner task, so its callbacks act on this activity's views and fields:
     * onPreExecute and onPostExecute run on the main thread around doInBackground, which runs on a
     * worker thread.
     */
    class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<ContactItem>> {
        private final Context context;

        public LoadContactsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar while the contacts load.
            showProgress(true);

        }

        @Override
        protected ArrayList<ContactItem> doInBackground(Void... voids) {
            // Runs off the main thread, so it must not touch any view.
            return loadContacts(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> contactItems) {
            // Back on the main thread with the loaded list, where the adapter and views can be
            // updated.
            onContactsLoaded(contactItems);
        }

        protected ArrayList<ContactItem> loadContacts(Void... voids) {
            Context context1 = context;
            return AppUtils.getPhoneContacts(context1);
        }

        protected void onContactsLoaded(ArrayList<ContactItem> contactItems) {
            // Any exception while showing the contacts is only logged; showProgress(false) is then
            // skipped, so the progress bar stays visible.
            try {
                populateContacts(contactItems);
                populateContacts(contactItems);
                showProgress(false);
            } catch (Exception e) {
                Logger.d(logTag, e.toString());
            }
        }
    }

    private  void showProgress(boolean show){
        // Uses GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        if(show){
            progressBar.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.GONE);
        }

    }
}
