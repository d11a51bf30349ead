/*
 * Lists the responsibilities the user has been nominated for, one row per MyResponsibilitiesModel,
 * and forwards accept and decline taps to a ResponsibleForFragmentListener. Each bind reads the
 * row's nominee and accept status. Pending rows get a decline label and an accept button, rejected
 * rows show a disabled label, and any other status is drawn highlighted with the status area
 * hidden. The list and listener fields are package-visible and never assigned inside the class, so
 * they must be set before the RecyclerView counts or binds rows.
 */
package lanvivel.commons.angelsui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.model.server.MyResponsibilitiesModel;
import lanvivel.commons.model.server.UserDataModel;

import java.util.ArrayList;

import unnamed.ImageLoader;
import unnamed.R;

public class ShowResponsibilitiesAdapter
        extends RecyclerView.Adapter<ShowResponsibilitiesAdapter.ViewHolder> {

    /**
     * Receives the accept and decline calls. It must be non-null before any pending row is tapped.
     */
    ResponsibleForFragmentListener mResponsibleForFragmentListener;

    /**
     * The backing rows. getItemCount dereferences this list, so it must be non-null once the
     * adapter is attached.
     */
    ArrayList<MyResponsibilitiesModel> mMyResponsibilities;

    private static final String TAG = "ShowResponsibilitiesAdapter";

    /**
     * Taken from the row view on each bind and used for the colour and image lookups that follow.
     */
    private Context mContext;

    /**
     * Holds one contact_item row, reusing the contact layout. The number view starts hidden and
     * the labels start with the default decline and pledge texts, which bindResponsibility
     * overwrites for each status.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout llStatusLayout;
        public RelativeLayout contactBaseLayout;
        public TextView contactNameTv;
        public TextView contactNumberTv;
        public ImageView contactPhotoIv;
        public ImageView guardianSelectedIv;
        public TextView tvStatusText;
        public Button btAcceptPledge;
        public LinearLayout llStatcontact_item_status_text_tvusLayout;

        public View baseLayout;

        public ViewHolder(RelativeLayout rl) {
            super(rl);
            contactBaseLayout = (RelativeLayout) rl.findViewById(R.id.contact_base_rl);
            contactPhotoIv = (ImageView) rl.findViewById(R.id.contact_photo_iv);
            contactNameTv = (TextView) rl.findViewById(R.id.contact_name_tv);
            contactNumberTv = (TextView) rl.findViewById(R.id.contact_phonenumber_tv);
            contactNumberTv.setVisibility(View.GONE);
            guardianSelectedIv = (ImageView) rl.findViewById(R.id.contact_guardian_selected_iv);
            llStatusLayout = (LinearLayout) rl.findViewById(R.id.llStatusLayout);
            tvStatusText = (TextView) rl.findViewById(R.id.contact_item_status_text_tv);
            btAcceptPledge = (Button) rl.findViewById(R.id.contact_item_action_button);
            tvStatusText.setText("Decline".toUpperCase());
            btAcceptPledge.setText("Pledge to Protect".toUpperCase());
            this.baseLayout = rl;
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_item, parent, false);
        ViewHolder viewHolder = new ViewHolder((RelativeLayout) v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        bindResponsibility(holder, position);
    }

    public void bindResponsibility(final ViewHolder holder, final int position) {
        MyResponsibilitiesModel model = mMyResponsibilities.get(position);
        UserDataModel user = model.getNominee();
        // A row without a nominee is hidden rather than removed, so it still counts in
        // getItemCount. The early return leaves every other view as the recycled holder had it.
        if (user == null) {
            holder.baseLayout.setVisibility(View.GONE);
            return;
        }
        // Made visible again because a recycled holder may have been hidden for a nominee-less
        // row.
        holder.baseLayout.setVisibility(View.VISIBLE);
        mContext = holder.baseLayout.getContext();

        holder.contactNameTv.setText(user.getName());

        // Load contact photo logic
        String imageUri = user.getDpUrl();
        ImageLoader.loadImage(mContext, holder.contactPhotoIv, imageUri);

        // A selected flag of 1 gives the pledge wording and the selected icon; any other value
        // gives ACCEPT and the logo icon. These are set before the status branch, which may then
        // hide the button.
        if (model.getSelectedFlag() == 1) {
            holder.btAcceptPledge.setText("  Pledge to Protect  ".toUpperCase());
            holder.guardianSelectedIv.setImageResource(R.drawable.selected_guardian);
        } else {
            holder.btAcceptPledge.setText("ACCEPT");
            holder.guardianSelectedIv.setImageResource(R.drawable.clove_logo_icon);
        }

        // Only pending requests get click listeners. Tapping the status text declines through
        // onResponsibilityRejected, and the button accepts through onResponsibilityAccepted.
        if (model.getAcceptStatus() == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue()) {
            // Pending rows restore the neutral background and text colours, undoing any highlight
            // a recycled holder carries from the last branch.
            holder.contactBaseLayout.setBackgroundColor(
                    mContext.getResources().getColor(R.color.clove_non_selected_color));

            holder.contactNameTv.setTextColor(
                    mContext.getResources().getColor(R.color.clove_fg_text_on_light_color));

            holder.contactNumberTv.setVisibility(View.VISIBLE);
            holder.contactNumberTv.setTextColor(
                    mContext.getResources().getColor(R.color.clove_fg_text_on_light_color));
            holder.llStatusLayout.setVisibility(View.VISIBLE);
            holder.tvStatusText.setEnabled(true);
            holder.tvStatusText.setText("Decline".toUpperCase());
            holder.btAcceptPledge.setVisibility(View.VISIBLE);

            holder.tvStatusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position captured at bind time maps the tap back into
                    // mMyResponsibilities.
                    onStatusClicked(position);
                }
            });

            holder.btAcceptPledge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAcceptClicked(position);
                }
            });
        } else if (model.getAcceptStatus() == CloveCMNomineeAcceptStatus.REJECT.getValue()) {

            // Rejected rows show a disabled label and no button. Background, text colours and the
            // number view are not touched here, so they keep whatever the recycled holder last
            // showed.
            holder.llStatusLayout.setVisibility(View.VISIBLE);
            holder.tvStatusText.setText("Rejected");
            holder.tvStatusText.setEnabled(false);
            holder.btAcceptPledge.setVisibility(View.GONE);
        } else {
            // Any status other than pending or rejected lands here, for example accepted. The
            // status area and number are hidden, and the row gets the selected colour.
            holder.llStatusLayout.setVisibility(View.GONE);
            holder.contactNumberTv.setVisibility(View.GONE);
            holder.contactBaseLayout.setBackgroundColor(
                    mContext.getResources().getColor(R.color.clove_selected_guardian_color));
            holder.contactNameTv.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    private void onAcceptClicked(int position) {
        // The second argument is always true here; declining goes through onResponsibilityRejected instead.
        mResponsibleForFragmentListener.onResponsibilityAccepted(mMyResponsibilities.get(position), true);
    }

    /**
     * Tapping the decline label of a pending row reports that row's model as rejected.
     */
    private void onStatusClicked(int position) {
        mResponsibleForFragmentListener.onResponsibilityRejected(mMyResponsibilities.get(position));
    }

    @Override
    public int getItemCount() {
        // Counts hidden nominee-less rows too, since binding only hides them.
        return mMyResponsibilities.size();
    }
}
