package lanvivel.commons.panicflow;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The three pages of the panic explanation. sosName is the argument key of the needy's name; the
 * pages take the name from their host (ExplainPanicInterface), so it is not passed on.
 */
public class ExplainPanicAdapter extends FragmentPagerAdapter {

    private static final int PAGE_COUNT = 3;

    public ExplainPanicAdapter(FragmentManager fragmentManager, String sosName) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return ExplainPanicFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
