/*
 * Renders navigation drawer rows, pairing each menu string with an icon by position. Rows are
 * inflated from a fixed layout and reused when the list recycles them.
 */
package com.lanvivel.android.clove.ui.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvaria.android.titanwe.R;

/**
 * Custom array adapter for show menu item.
 */
public class NaviMenuArrayAdapter extends ArrayAdapter<String> {
    /**
     * Icons are matched to menu strings by index, so this order must follow the order of the menu
     * strings.
     */
    private int[] icons = {R.drawable.ham_safety, R.drawable.ham_fitness, R.drawable.ham_tau, R.drawable.profile_icon,
    R.drawable.share_icon, R.drawable.clove_logo_icon, R.drawable.tutorial, R.drawable.swap_watch_icon,
    R.drawable.ham_trobleshoot};

    public NaviMenuArrayAdapter(Context context, String[] userArray) {
        // The resource id 0 is never inflated, because getView inflates its own row layout.
        super(context, 0, userArray);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String user = getItem(position);
        // A recycled row is reused as is; only the text and icon are reset below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.common_navi_drawer_menu_item, parent, false);
        }
        TextView tvMenuItem = (TextView) convertView.findViewById(R.id.navi_drawer_menu_item_tv);
        tvMenuItem.setText(user);
        ImageView imageViewIcon = (ImageView) convertView.findViewById(R.id.navi_drawer_icon_iv);
        // The array holds nine icons, so positions 0 to 8 get their own icon and position 9 onward
        // falls back to the logo.
        if(position<icons.length) {
            imageViewIcon.setImageResource(icons[position]);
        }else{
            imageViewIcon.setImageResource(R.drawable.clove_logo_icon);
        }
        return convertView;
    }
}
