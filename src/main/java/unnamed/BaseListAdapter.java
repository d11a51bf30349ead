/*
 * Generic RecyclerView adapter base that keeps items in mData and leaves only view-holder
 * inflation to subclasses. RecyclerView's create and bind callbacks go through
 * createTypedViewHolder and bindViewHolder, which hand the item at the given position to the
 * holder's bind together with the adapter's context.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T,V extends BaseViewHolder<T>> extends RecyclerView.Adapter {

    protected List<T> mData;
    protected Context mContext;

    public BaseListAdapter(Context context) {
        this.mContext = context;
        mData = new ArrayList<>();
    }

    public abstract V inflateViewHolder(LayoutInflater layoutInflater, ViewGroup parent,int viewType);

    public V createTypedViewHolder(ViewGroup parent, int type) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        return(inflateViewHolder(layoutInflater,parent,type));
    }

    public void bindViewHolder(V viewHolder,int position){
        viewHolder.bind(mContext,mData.get(position));
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return(createTypedViewHolder(parent,viewType));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        // The cast to V holds because RecyclerView binds only holders made by this adapter's
        // onCreateViewHolder, which come from inflateViewHolder.
        bindViewHolder((V)holder,position);
    }

    @Override
    public int getItemCount() {
        return(mData.size());
    }

    /**
     * Swaps the list reference without notifying the RecyclerView, so callers must notify it
     * themselves; a null list makes getItemCount throw.
     */
    public void setData(List<T> data){
        this.mData = data;
    }
}
