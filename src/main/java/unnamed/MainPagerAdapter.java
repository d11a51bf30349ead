/*
 * Supplies the four main dashboard tabs as a fragment pager. Each fragment is paired with the
 * title at the same index, and getFragmentOffset reports per-tab counts taken from AppPreferences.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import lanvivel.commons.safetycommons.ResponsibilitiesFragment;
import lanvivel.commons.safetycommons.SelectedGuardianShowFragment;

import com.lanvivel.android.clove.ui.dashboard.CloveDashboardMapFragment;

public class MainPagerAdapter extends BaseFragmentPagerAdapter {

    /**
     * Created for each instance of this adapter.
     */
    private final Fragment[] fragments = new Fragment[4];
    private static final CharSequence[] titles = {"Around Me", "My Guardians", "Guardian To", "Corporate Networks"};

    {
        // getItem returns these same instances on every call, so each tab keeps one fragment for
        // the adapter's whole life.
        fragments[0] = CloveDashboardMapFragment.newInstance();
        fragments[1] = SelectedGuardianShowFragment.newInstance();
        fragments[2] = ResponsibilitiesFragment.newInstance();
        fragments[3] = AngelNetworkSelectFragment.newInstance();
    }

    Context context;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);

    }

    @Override
    public int getFragmentOffset(int index) {
        // The one-argument constructor leaves context null, so every offset is then 0.
        if (context == null)
            return 0;

        int offset = 0;

        // Only tabs 1 and 2 carry a count, each read from a different stored notification counter.
        // Tabs 0 and 3 return 0.
        if (index == 1) {
            offset = AppPreferences.getSafetyNotificationCount(context);
        }
        if (index == 2) {
            offset = AppPreferences.getSafetyCloverToNotificationCount(context);
        }

        return offset;
    }

    @Override
    public Fragment getItem(int position) {

        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles is indexed by the same positions as fragments, so the two arrays must stay in the
        // same order.
        return titles[position];
    }

    public void refreshSelectedGuardians() {

        // The cast relies on index 1 holding the SelectedGuardianShowFragment set in the instance
        // initializer block.
        SelectedGuardianShowFragment fragment = (SelectedGuardianShowFragment) getItem(1);
        fragment.refreshList();
    }
}
