/*
 * Shows the countries in a RecyclerView and hands the tapped country's code back to the hosting
 * Activity as its result. The constructor loads the full list once into allCountries. The
 * countries list is the filtered subset that the RecyclerView shows, and filter rebuilds it from
 * allCountries and then notifies the adapter. onCreateViewHolder and onBindViewHolder pass their
 * work to createItemViewHolder and bindCountry, where each row's name, flag and click handling are
 * set.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lanvivel.commons.model.entities.CountryCodeModel;

import java.util.ArrayList;
import java.util.Locale;

public class CountryListAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * The rows currently on screen; getItemCount and bindCountry read this list and never
     * allCountries.
     */
    ArrayList<CountryCodeModel> countries = new ArrayList<>();
    ArrayList<CountryCodeModel> allCountries;

    /**
     * The list starts as a full copy of allCountries, so every country shows until filter is first
     * called.
     */
    public CountryListAdapter(Context c) {
        this.context = c;
        allCountries = PhoneNumberFormatter.getCountryList(context);
        countries.addAll(allCountries);
    }

    public CountryViewHolder createItemViewHolder(ViewGroup parent, int i) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.countries_list_item, parent, false);
        CountryViewHolder theHolder = new CountryViewHolder(view);
        return theHolder;
    }

    public void bindCountry(CountryViewHolder holder, int pos) {
        final CountryCodeModel country = countries.get(pos);
        holder.nameText.setText(country.getCountryName());
        // The flag drawable is looked up by the ISO code in lowercase.
        String isoCode = country.getIsoCode().toLowerCase();
        Drawable drawable = PhoneNumberFormatter.getFlagDrawable(context, isoCode);
        holder.flagImage.setImageDrawable(drawable);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's Context must be an Activity or this cast throws
                // ClassCastException. The chosen code goes back under the "countryCode" extra, the
                // same key PhoneEntryFragment.onActivityResult reads, and then the Activity
                // closes.
                Activity c = (Activity) context;
                Intent data = new Intent();
                data.putExtra("countryCode", country.getCountryCode());
                c.setResult(Activity.RESULT_OK, data);
                //finish activity
                c.finish();
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindCountry((CountryViewHolder) holder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createItemViewHolder(parent, i);
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder {

        ImageView flagImage;
        TextView nameText;

        public CountryViewHolder(View itemView) {
            super(itemView);
            flagImage = (ImageView) itemView.findViewById(R.id.image_country_flag);
            nameText = (TextView) itemView.findViewById(R.id.country_name);
        }
    }

    /**
     * Null or empty text restores the full list. Otherwise countries keeps, in their original
     * order, the entries whose name contains the text, with both sides lowercased in the default
     * locale; for example "ind" keeps a country named "India".
     */
    public void filter(String charText) {
        if (charText != null && charText.length() > 0) {
            charText = charText.toLowerCase(Locale.getDefault());
            countries.clear();
            for (CountryCodeModel wp : allCountries) {
                if (wp.getCountryName().toLowerCase(Locale.getDefault())
                        .contains(charText)) {
                    countries.add(wp);
                }
            }

        } else {
            countries.clear();
            countries.addAll(allCountries);
        }
        // Runs after either branch, because the list behind the adapter was rebuilt in place.
        notifyDataSetChanged();

    }
}
