/*
 * Shows each network as a list row with its name, icon, open or private badge and a selected
 * state, and passes row taps to an AngelNetworkClickListener. The network, location and selection
 * lists come in through the constructor and are held by reference, so changes the caller makes to
 * them appear on the next bind. A row counts as selected when some network in the selection list
 * has the same id. setSelectedNetworks swaps in a new selection list and redraws every row.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lanvivel.commons.model.server.AngelNetwork;
import lanvivel.commons.model.server.AngelNetworkLocation;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

public class AngelNetworkAdapter extends RecyclerView.Adapter<AngelNetworkAdapter.AngelNetworkViewHolder> {

    private static final String TAG = "kp";
    private final Context context;
    /**
     * The empty list set here is replaced by the caller's list in the constructor.
     */
    private ArrayList<AngelNetwork> networks, selectedNetworks = new ArrayList<>();
    private AngelNetworkClickListener listener;
    private ArrayList<AngelNetworkLocation> locations;


    public AngelNetworkAdapter(Context context, ArrayList<AngelNetwork> networks, ArrayList<AngelNetworkLocation> locations,
                               ArrayList<AngelNetwork> selectedNetworks, AngelNetworkClickListener listener) {
        this.context = context;
        this.networks = networks;
        this.listener = listener;
        this.selectedNetworks = selectedNetworks;
        this.locations = locations;
    }

    @Override
    public AngelNetworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating with attachToRoot false lets the RecyclerView attach the row itself, while the
        // parent still supplies the layout params.
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.network_angel_item, parent, false);

        AngelNetworkViewHolder vh = new AngelNetworkViewHolder(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(AngelNetworkViewHolder holder, final int position) {
        holder.nameTextView.setText(networks.get(position).getName());
        String temp="";
        for(AngelNetworkLocation loc:locations){
            if(loc.getOrgId()==networks.get(position).getId()){
                temp+=loc.getCity()+" ";
            }
        }
        // Both branches set a drawable because holders are reused, so a badge left by a previous
        // row must always be overwritten.
        if(networks.get(position).isPrivate()){
            holder.groupStatusImageView.setImageResource(R.drawable.group_94);
        }else{
            holder.groupStatusImageView.setImageResource(R.drawable.open_group);
        }
        holder.citiesTextView.setVisibility(View.GONE);

        holder.imageLoaded = false;
        if (!holder.imageLoaded) {
            ImageLoader.loadImage(context, holder.iconImageView, networks.get(position).getIconUrl());
        }
        // The info button and the whole row both report the network at the position passed to this
        // bind. Only the row handler checks for a null listener.
        holder.moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNetworkClicked(networks.get(position));
            }
        });

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onNetworkClicked(networks.get(position));
            }
        });

        // These resets restore the unselected look: an empty tick on an outlined background, the
        // default row background and the default text colours. A recycled holder may still carry
        // the selected look of a previous row.
        holder.imageLoaded = true;
        holder.selectedImageView.setVisibility(View.VISIBLE);
        holder.selectedImageView.setImageResource(0);
        holder.selectedImageView.setBackgroundResource(R.drawable.tick_background_without_solid);
        holder.rootView.setBackgroundResource(R.color.clove_new_background_color);

        holder.citiesTextView.setTextColor(context.getResources().getColor(R.color.clove_fg_text_color));
        holder.nameTextView.setTextColor(context.getResources().getColor(R.color.clove_fg_text_color));


        // Scans the selection by id. A match shows the subscribe layout and the filled tick, then
        // stops. Each non-matching entry before the match hides the layout. Example: with
        // selection ids [3, 7] and row id 7, the first pass hides the layout and the second shows
        // it, so the row ends up visible.
        for (AngelNetwork temp1 : selectedNetworks) {
            if (temp1.getId() == networks.get(position).getId()) {
                holder.subscribeLayout.setVisibility(View.VISIBLE);
                holder.selectedImageView.setImageResource(R.drawable.tick_white);
                holder.selectedImageView.setBackgroundResource(R.drawable.tick_background);
                break;
            } else {
                holder.subscribeLayout.setVisibility(View.INVISIBLE);
            }
        }
        // An empty selection never enters the loop above, so the subscribe layout is hidden here
        // rather than keeping a recycled holder's state.
        if (selectedNetworks.size() <= 0) {
            holder.subscribeLayout.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return networks.size();
    }

    /**
     * Replaces the list by reference and rebinds every row, since any row's selected state may
     * change.
     */
    public void setSelectedNetworks(ArrayList<AngelNetwork> selectedNetworks) {
        this.selectedNetworks = selectedNetworks;
        notifyDataSetChanged();
    }


    /**
     * Looks up the row's child views once per inflated row, so binds don't repeat the lookups.
     * rootView is the row itself and takes the row-wide click.
     */
    public static class AngelNetworkViewHolder extends RecyclerView.ViewHolder{
        public ImageView iconImageView, selectedImageView, moreInfoButton, groupStatusImageView;
        public TextView nameTextView, citiesTextView;
        public boolean imageLoaded;
        public LinearLayout subscribeLayout;
        public View rootView;

        public AngelNetworkViewHolder(View itemView) {
            super(itemView);
            iconImageView = (ImageView) itemView.findViewById(R.id.network_icon_iv);
            nameTextView = (TextView) itemView.findViewById(R.id.network_name_tv);
            citiesTextView = (TextView) itemView.findViewById(R.id.network_cities_tv);
            selectedImageView = (ImageView) itemView.findViewById(R.id.network_selected_iv);
            subscribeLayout=(LinearLayout)itemView.findViewById(R.id.subscribeLayout);
            moreInfoButton = (ImageView)itemView.findViewById(R.id.more_info_button);
            groupStatusImageView=(ImageView)itemView.findViewById(R.id.group_status);
            rootView = itemView;
        }
    }
}
