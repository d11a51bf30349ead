/*
 * Lists the user's nominees with a name, a round photo and a toggle icon, and keeps its own record
 * of toggled nominees in selectedNominees. The nominee list is shown as given, and only the icon
 * toggles change the selection. Each change is reported to NomineeSelectionListener with the
 * affected nominee, and callers read the outcome through getSelectedNominees.
 */
package unnamed;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvivel.commons.model.server.MyNomineeModel;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

public class GuardianListAdapter2
        extends RecyclerView.Adapter<GuardianListAdapter2.GuardianViewHolder> {

    /**
     * Starts empty for every adapter instance, and nothing here preloads an earlier selection.
     */
    private ArrayList<MyNomineeModel> selectedNominees = new ArrayList<>();

    private final NomineeSelectionListener listener;
    private final ArrayList<MyNomineeModel> nominees;
    private final Context context;

    public class GuardianViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView photoView;
        public RelativeLayout rootLayout;
        public ImageView selectedIcon;

        public GuardianViewHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.root_layout);
            photoView = (ImageView) itemView.findViewById(R.id.guardian_photo_iv);
            nameView = (TextView) itemView.findViewById(R.id.guardian_name_tv);
            selectedIcon = (ImageView) itemView.findViewById(R.id.contact_guardian_selected_iv);
        }
    }

    public GuardianListAdapter2(Context context, ArrayList<MyNomineeModel> nominees,
                                NomineeSelectionListener listener) {
        // Stored by reference, so the caller must call a notify method after changing this list.
        this.nominees = nominees;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public GuardianViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drillmode_guardians_list_item, parent, false);

        return new GuardianViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final GuardianViewHolder holder, int position) {
        final MyNomineeModel model = nominees.get(position);
        holder.nameView.setText(model.getNomineeName());

        // Clearing the old image and tagging the view with this row's model lets the callback
        // below tell whether the view still belongs to this row.
        holder.photoView.setImageDrawable(null);
        holder.photoView.setTag(model);
        ImageLoader.load(context, ImageLoader.buildProfilePicUrl(String.valueOf(model.getNomineeUserId())), new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // The load finishes later. If the holder has been rebound to another nominee in
                // the meantime, the tag no longer matches and the bitmap is dropped rather than
                // shown on the wrong row.
                if (holder.photoView.getTag() != model) {
                    return;
                }
                holder.photoView.setImageBitmap(AppUtils.toCircleBitmap(resource));
            }
        });

        // Each bind sets the icon from the current selection, using the same images the click
        // handler shows for selected and not selected nominees.
        holder.selectedIcon.setImageResource(isSelected(model)
                ? R.drawable.guardian_icon : R.drawable.guardian_icon_blue_bg);

        holder.selectedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle checks membership by id, but remove(model) takes out the entry equal
                // to model, so it relies on MyNomineeModel equality rather than on ids.
                if (isSelected(model)) {
                    holder.selectedIcon.setImageResource(R.drawable.guardian_icon_blue_bg);
                    selectedNominees.remove(model);
                } else {
                    holder.selectedIcon.setImageResource(R.drawable.guardian_icon);
                    selectedNominees.add(model);
                }

                // Fires after the list update, so the listener sees the new selection.
                listener.onNomineeChanged(model);
            }
        });
    }

    public ArrayList<MyNomineeModel> getSelectedNominees() {
        // Returns the live list rather than a copy, so changes made by the caller affect what
        // isSelected reports.
        return selectedNominees;
    }

    @Override
    public int getItemCount() {
        return nominees.size();
    }

    public boolean isSelected(MyNomineeModel model) {
        for (MyNomineeModel nominee : selectedNominees) {
            // Compares ids with equals, so a different object with the same id counts as selected.
            // A null id on a stored nominee throws here.
            if (nominee.getId().equals(model.getId()))
                return true;
        }

        return false;
    }
}
