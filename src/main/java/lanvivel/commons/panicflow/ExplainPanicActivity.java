/*
 * Walks the user through three explanation pages in a ViewPager, with a "page x of total" label,
 * and keeps a PanicActionsFragment in the bottom container. The pages and the actions fragment
 * read the message through getPanicMessage. The Done button on the last page calls onDoneClicked,
 * which opens NewPanicHandlerActivity with the message and finishes. The
 * PanicHandlerActivityInterface callbacks are accepted and do nothing.
 */
package lanvivel.commons.panicflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.panichandlernew.NewPanicHandlerActivity;
import lanvivel.commons.panichandlernew.PanicHandlerActivityInterface;
import lanvivel.commons.panichandlernew.UserLocation;
import lanvivel.commons.smsmodule.PanicMessage;

import unnamed.AppResources;

public class ExplainPanicActivity extends CloveBaseActivity implements ExplainPanicInterface, PanicHandlerActivityInterface {

    private static final String TAG = ExplainPanicActivity.class.getSimpleName();

    ViewPager explainPager;
    ExplainPanicAdapter explainPanicAdapter;

    Button explainSkip;
    TextView explainIndex;
    FrameLayout bottomContainer;

    private PanicMessage mPanicMessage;
    /**
     * Used only as the total in the index label; the adapter decides how many pages there are.
     */
    final int total_pages = 3;
    /**
     * Passed unchanged to ExplainPanicAdapter as its second constructor argument.
     */
    String sosName = "bundle_sos_name";

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_explain_panic);

        // The message has to be read before setupPager, because the actions fragment receives it
        // there.
        if (getIntent().hasExtra("panic-message-key"))
            mPanicMessage = (PanicMessage) getIntent().getSerializableExtra("panic-message-key");

        initViews();
        setupPager();
    }

    private void initViews() {
        explainSkip = (Button) findViewById(AppResources.id.panic_explain_skip);
        bottomContainer = (FrameLayout) findViewById(AppResources.id.panic_explain_action_layout);
        explainPager = (ViewPager) findViewById(AppResources.id.panic_explain_view_pager);
        explainIndex = (TextView) findViewById(AppResources.id.panic_explain_index);
    }

    private void setupPager() {

        explainPanicAdapter = new ExplainPanicAdapter(getSupportFragmentManager(), sosName);
        explainPager.setAdapter(explainPanicAdapter);
        explainPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so the first page shows 1 against a total of 3.
                String indexText = String.format(getString(AppResources.string.panic_explain_page_index), position+1, total_pages);
                explainIndex.setText(indexText);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // The label is set here for the first page, since the listener only updates it on page
        // changes.
        String indexText = String.format(getString(AppResources.string.panic_explain_page_index), 1, total_pages);
        explainIndex.setText(indexText);

        explainSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Replaces whatever is in the bottom container; commitAllowingStateLoss avoids an
        // exception if the state has already been saved.
        PanicActionsFragment panicActionsFragment = PanicActionsFragment.newInstance(true, mPanicMessage);
        getSupportFragmentManager().beginTransaction().replace(AppResources.id.panic_explain_action_layout, panicActionsFragment).commitAllowingStateLoss();
    }

    @Override
    public PanicMessage getPanicMessage() {
        return mPanicMessage;
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Reached from the Done button on the last explanation page. finish removes this screen, so
     * Back from the handler does not return to the explanation.
     */
    @Override
    public void onDoneClicked() {
        Intent activityIntent = new Intent(ExplainPanicActivity.this, NewPanicHandlerActivity.class);
        activityIntent.putExtra("panic-message-key", mPanicMessage);
        startActivity(activityIntent);

        finish();
    }

    @Override
    public void onUserLocationChanged(UserLocation userLocation) {

    }

    @Override
    public void onHandlerReady() {

    }

    @Override
    public void onHandlerFailed() {

    }

    @Override
    public void onHandlerStopped() {

    }

    @Override
    public void onHandlerPaused() {

    }

    @Override
    public void onHandlerResumed() {

    }

    @Override
    public void onHandlerDestroyed() {

    }
}
