/*
 * Lists the guardian actions stored in AppPreferences, and shows the noAction message instead of
 * the list when there are none. The adapter is built with the optional "PanicUserName" extra,
 * which defaults to an empty string, and is then filled with the stored actions.
 */
package lanvivel.commons.panichandlernew;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.panichandlernew.adapter.LogsAdapter;

import unnamed.AppPreferences;
import unnamed.AppResources;

public class PanicLogActivity extends CloveBaseActivity {
    /**
     * TAG also serves as the screen name returned by getScreenName.
     */
    String TAG = PanicLogActivity.class.getSimpleName();

    @Override
    public String getScreenName() {
        return TAG;
    }

    private Toolbar mToolbar;
    TextView noAction;

    RecyclerView logRecyclerview;
    RecyclerView.LayoutManager layoutManager;
    LogsAdapter logsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_panic_log);
        mToolbar = findViewById(AppResources.id.toolbar);
        setToolbarTitle(AppResources.string.logs);
        noAction = findViewById(AppResources.id.noAction);

        layoutManager = new LinearLayoutManager(this);
        logRecyclerview = findViewById(AppResources.id.logsRecyclerView);
        logRecyclerview.setLayoutManager(layoutManager);
        logRecyclerview.setHasFixedSize(true);

        String userName = "";
        if (getIntent().hasExtra("PanicUserName"))
            userName = getIntent().getStringExtra("PanicUserName");

        logsAdapter = new LogsAdapter(this, userName);
        logRecyclerview.setAdapter(logsAdapter);

        // With no stored actions the RecyclerView is hidden and the noAction text is shown; with
        // one or more the list is shown instead. The actions are read again below to fill the
        // adapter.
        if (AppPreferences.getGuardianActions(PanicLogActivity.this).size() > 0) {
            noAction.setVisibility(View.GONE);
            logRecyclerview.setVisibility(View.VISIBLE);
        } else {
            noAction.setVisibility(View.VISIBLE);
            logRecyclerview.setVisibility(View.GONE);
        }

        logsAdapter.setGuardianActions(AppPreferences.getGuardianActions(PanicLogActivity.this));
        logRecyclerview.setAdapter(logsAdapter);
    }
}
