/*
 * Binds a list of nominees to rows that show the name, a fixed guardian icon and a circular
 * profile photo loaded through ImageLoader. Loading is asynchronous and rows are recycled, so each
 * holder remembers the URL it last asked for and drops a bitmap that arrives for any other URL.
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
import android.widget.TextView;

import lanvivel.commons.model.server.MyNomineeModel;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

public class GuardianListAdapter extends RecyclerView.Adapter<GuardianListAdapter.GuardianViewHolder> {
    /**
     * Kept by reference, not copied; changes to it show only after a notify call.
     */
    private final ArrayList<MyNomineeModel> nominees;
    private final Context context;

    public GuardianListAdapter(Context context, ArrayList<MyNomineeModel> nominees) {
        this.nominees = nominees;
        this.context = context;
    }

    @Override
    public GuardianViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drillmode_contact_item, parent, false);
        GuardianViewHolder vh = new GuardianViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final GuardianViewHolder holder, int position) {
        final MyNomineeModel node = nominees.get(position);
        holder.nameView.setText(node.getNomineeName());
        holder.guardianIcon.setImageResource(R.drawable.guardian_icon);
        // The URL is built from the nominee's user id taken as an int.
        final String url = ImageLoader.buildProfilePicUrl(String.valueOf(node.getNomineeUserId().intValue()));
        holder.photoUrl = url;
        // The old photo of a recycled row is cleared so it is not shown while the new one loads.
        holder.photoView.setImageDrawable(null);
        ImageLoader.load(context, url, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                // Example: a row bound to nominee A and then rebound to B may receive A's bitmap
                // late; photoUrl now holds B's URL, so that bitmap is ignored.
                if (!url.equals(holder.photoUrl)) {
                    return;
                }
                Bitmap circleBitmap = AppUtils.toCircleBitmap(bitmap);
                holder.photoView.setImageBitmap(circleBitmap);
            }
        });
    }

    @Override
    public int getItemCount() {
        return nominees.size();
    }

    public class GuardianViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView photoView, guardianIcon;
        /**
         * URL of the latest load for this row, compared in the load callback.
         */
        private String photoUrl;

        public GuardianViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.drill_photo_iv);
            nameView = (TextView) itemView.findViewById(R.id.drill_contact_name);
            guardianIcon = (ImageView) itemView.findViewById(R.id.drill_guardian_iv);
        }
    }
}
