/*
 * Pager adapter whose page count equals the length of the resource id array. Each page inflates
 * the same pager_item layout and adds it to the container.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaria.android.titanwe.R;

public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private int[] imageResIds;

    public ImagePagerAdapter(Context ctx, int[] imageResIds) {
        context = ctx;
        this.imageResIds = imageResIds;
    }

    @Override
    public int getCount() {
        return imageResIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast to LinearLayout means pager_item's root must be a LinearLayout; otherwise this
        // method and destroyItem throw ClassCastException.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.pager_item, container, false);

        TextView textView = (TextView) itemView.findViewById(R.id.img_pager_item);

        // The returned view is the key the pager later passes back to isViewFromObject and
        // destroyItem.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
