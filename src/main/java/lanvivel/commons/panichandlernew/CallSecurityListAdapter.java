/*
 * Binds a list of security contacts into RecyclerView rows that show a circular photo, a name and
 * a phone number. Tapping a row dials that contact's number. Each photo is fetched through
 * ImageLoader into a Glide SimpleTarget. The row's image view is tagged with the URL it wants, so
 * a late result for a recycled row is dropped. CallSecurityInterFace declares no methods and only
 * types the callback passed in.
 */
package lanvivel.commons.panichandlernew;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lanvivel.commons.model.server.CallSecurityResponse;

import java.util.List;

import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.ImageLoader;

public class CallSecurityListAdapter extends RecyclerView.Adapter<CallSecurityListAdapter.CallSecurityViewHolder>{

    List<CallSecurityResponse.DataBean> mBeanList;
    Context mContext;
    CallSecurityInterFace mCallSecurityInterFace;

    public CallSecurityListAdapter(Context context, List<CallSecurityResponse.DataBean> list, CallSecurityInterFace callSecurityInterFace){
        mContext = context;
        mBeanList = list;
        mCallSecurityInterFace = callSecurityInterFace;
    }

    @Override
    public CallSecurityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so layout params from the item layout's root are
        // not applied.
        View itemView = LayoutInflater.from(mContext).inflate(AppResources.layout.call_security_listitem,null);
        CallSecurityViewHolder viewHolder = new CallSecurityViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CallSecurityViewHolder holder, final int position) {

        final String picUrl = mBeanList.get(position).getProfilePicUrl();
        // The tag records which URL this holder currently expects, for the check in the callback
        // below.
        holder.securityImage.setTag(picUrl);
        ImageLoader.load(mContext, picUrl, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                // Example: a holder is bound to URL A, then recycled to URL B before A's bitmap
                // arrives. The tag now reads B, so A is ignored. The null branch covers rows that
                // have no URL.
                if (picUrl == null ? holder.securityImage.getTag() != null : !picUrl.equals(holder.securityImage.getTag())) {
                    return;
                }
                // The bitmap goes through AppUtils.toCircleBitmap before it is set on the image
                // view.
                holder.securityImage.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
            }
        });
        holder.securityName.setText(mBeanList.get(position).getName());
        holder.securityPhone.setText(mBeanList.get(position).getPhoneNumber());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is read from mBeanList at click time for the bound position.
                // ACTION_CALL dials directly, which needs the CALL_PHONE permission.
                String dial = "tel:" + mBeanList.get(position).getPhoneNumber();
                Intent i = new Intent(Intent.ACTION_CALL);
                i.setData(Uri.parse(dial));
                mContext.startActivity(i);
            }
        });

    }

    @Override
    public int getItemCount() {
        // mBeanList must be non-null; an empty list shows no rows.
        return mBeanList.size();
    }

    public class CallSecurityViewHolder extends RecyclerView.ViewHolder{

        TextView securityName;
        TextView securityPhone;
        ImageView securityImage;

        public CallSecurityViewHolder(View itemView) {
            super(itemView);
            securityImage = (ImageView)itemView.findViewById(AppResources.id.security_profile_img);
            securityName  = (TextView)itemView.findViewById(AppResources.id.security_name);
            securityPhone = (TextView)itemView.findViewById(AppResources.id.security_phoneno);
        }
    }

    public interface CallSecurityInterFace{
    }
}
