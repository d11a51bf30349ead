/*
 * Binds guardians' UserLocation entries into RecyclerView rows showing a name, the distance to the
 * person in distress, a willingness icon and a relationship icon. The current user's row is found
 * by comparing ids with the stored user id; it is labelled "You" and ignores taps. Tapping any
 * other row asks the PanicHandlerActivityInterface callback to show that user's info dialog.
 * setUserLocations replaces the backing list but does not notify the RecyclerView, so callers must
 * trigger a refresh themselves.
 */
package lanvivel.commons.panichandlernew;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppResources;

public class PanicHandlerListAdapter extends RecyclerView.Adapter<PanicHandlerListAdapter.ViewHolder> {


    private final String TAG = PanicHandlerListAdapter.class.getSimpleName();
    Context context;
    ArrayList<UserLocation> mUserLocations;
    private final PanicHandlerActivityInterface mCallBackInterface;
    private final String mUserId;

    public PanicHandlerListAdapter(Context context, ArrayList<UserLocation> userLocations, PanicHandlerActivityInterface callBackInterface) {

        this.context = context;
        mUserLocations = userLocations;
        mCallBackInterface = callBackInterface;
        // The user id is read once, at construction; a later change to the stored id is not picked
        // up by this adapter.
        mUserId = AppPreferences.getUserId(mCallBackInterface.getContext());
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTv;
        public TextView detailsTv;
        public ImageView iconIv;
        public ImageView linesIv;
        public ImageView relationshipIcon;
        public View containerLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            nameTv = (TextView) itemView.findViewById(AppResources.id.panic_handler_list_name_tv);
            detailsTv = (TextView) itemView.findViewById(AppResources.id.panic_handler_list_details_tv);
            linesIv = (ImageView) itemView.findViewById(AppResources.id.panic_handler_list_dashed_line_iv);
            iconIv = (ImageView) itemView.findViewById(AppResources.id.panic_handler_list_icon_iv);
            relationshipIcon = (ImageView) itemView.findViewById(AppResources.id.relationship_icon);
            // The whole row view is the tap target.
            containerLayout = itemView;
        }
    }


    // Create new views
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.layout.panic_handler_listview_item, parent, false);


        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final UserLocation currentUserData = mUserLocations.get(position);

        // mUserId must be non-null, because equals is called on it. This match is case-sensitive.
        if (mUserId.equals(currentUserData.getUserId())) {
            holder.nameTv.setText("You");
        } else {
            holder.nameTv.setText(currentUserData.getName());
        }

        // The distance is treated as metres: 2400 becomes 2.4 and shows as "2.4 kms", formatted in
        // the default locale.
        holder.detailsTv.setText(String.format("%.1f kms", currentUserData.getDistanceToNeedy() / 1000.0f));

        // Only the ACCEPT status gets the arrow icon; every other value shows the yellow circle. A
        // null willingness value would fail on intValue.
        if (currentUserData.getWillingToHelp().intValue() == CloveCMNomineeAcceptStatus.ACCEPT.getValue()) {
            holder.iconIv.setImageResource(AppResources.drawable.arrow_icon_for_list);
        } else {
            holder.iconIv.setImageResource(AppResources.drawable.yellow_circle);
        }

        // Relation status "NM" or "TM" shows the guardian icon, and any other status shows the
        // clover icon. The status must be non-null.
        if(currentUserData.getRelationStatus().equals("NM") || currentUserData.getRelationStatus().equals("TM")){
            holder.relationshipIcon.setImageResource(AppResources.drawable.guardian_list_selected);
        } else {
            holder.relationshipIcon.setImageResource(AppResources.drawable.clover_selected2);
        }

        // Positions 0 to 5 show the dashed line, and later rows hide it. INVISIBLE keeps the space
        // the line takes, so row height does not change.
        if(position > 5){
            holder.linesIv.setVisibility(View.INVISIBLE);
        } else {
            holder.linesIv.setVisibility(View.VISIBLE);
        }

        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This self check ignores case, unlike the case-sensitive "You" check above.
                if(!currentUserData.getUserId().equalsIgnoreCase(mUserId)){
                    mCallBackInterface.showUserInfoDialog(currentUserData);
                }
            }
        });

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mUserLocations.size();
    }

    public void setUserLocations(ArrayList<UserLocation> userLocations) {
        this.mUserLocations = userLocations;
    }
}
