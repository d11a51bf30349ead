/*
 * Shows a searchable list of countries. onCreate sets the layout, attaches a CountryListAdapter to
 * a vertical RecyclerView, and wires the SearchView so that each change to the query text filters
 * the adapter.
 */
package lanvivel.commons.phonevalid.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import lanvivel.commons.CloveBaseActivity;

import java.util.Locale;

import unnamed.AppResources;
import unnamed.CountryListAdapter;

public class CountrySelectionActivity extends CloveBaseActivity {

    private SearchView searchView;
    private CountryListAdapter adapter;
    RecyclerView recyclerView;

    @Override
    public String getScreenName() {
        return getResources().getString(AppResources.string.choose_country);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_country_selection);
        setToolbarTitle(AppResources.string.choose_country);
        recyclerView = (RecyclerView) findViewById(AppResources.id.recyclerview_countries);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CountryListAdapter(this);
        recyclerView.setAdapter(adapter);

        searchView = (SearchView) findViewById(AppResources.id.search_countries);
        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (adapter != null) {
                    // The query is lowercased with the device locale before filtering, so typing
                    // "FRA" passes "fra".
                    adapter.filter(s.toLowerCase(Locale.getDefault()));
                }
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search hands null to the adapter's filter as the cleared query.
                // Returning false lets the SearchView run its own close handling.
                adapter.filter(null);
                return false;
            }
        });
    }
}
