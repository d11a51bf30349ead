package lanvivel.commons.phonevalid.ui;

import android.os.Bundle;

import lanvivel.commons.CloveBaseActivity;

import unnamed.R;

/**
 * The terms the user agrees to on phone entry, opened from its terms link. Back returns there.
 */
public class TermsAndConditionsActivity extends CloveBaseActivity {

    @Override
    public String getScreenName() {
        return getResources().getString(R.string.terms_and_conditions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        setToolbarTitle(R.string.terms_and_conditions);
    }
}
