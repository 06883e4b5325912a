package com.synolix.xciptv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Grid adapter pairing each label with the icon at the same index; both arrays must have at least
 * getCount() entries.
 */
public class SettingsMenuAdapter extends BaseAdapter {

    private Context mContext;
    private final String gridViewString[];
    private final int gridViewImageId[];

    public SettingsMenuAdapter( Context context, String[] gridViewString, int[] gridViewImageId ) {
        mContext = context;
        this.gridViewImageId = gridViewImageId;
        this.gridViewString = gridViewString;
    }

    @Override
    public int getCount() {
        return gridViewString.length;
    }

    @Override
    public Object getItem( int position ) {
        // getItem and getItemId give no per-item data, so clicks must be resolved by position.
        return null;
    }

    @Override
    public long getItemId( int position ) {
        return 0;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent ) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Text and icon are bound only when a view is newly inflated; a recycled convertView is
        // returned with its old content, so every item must fit on screen for labels to stay
        // correct.
        if (convertView == null) {
            convertView = new View(mContext);
            convertView = layoutInflater.inflate(R.layout.activity_settings_menu_item, null);

            TextView gridViewAndroidTextView = convertView.findViewById(R.id.txt_settings_text);
            ImageView gridViewAndroidImageView = convertView.findViewById(R.id.img_settings_icon);
            FrameLayout layout = convertView.findViewById(R.id.layout_settings);

            // scale the item size and margins on displays wider than 1920
            if (Config.DISPLAY_WIDTH > 1920) {
                FrameLayout.LayoutParams lpparams = (FrameLayout.LayoutParams) layout.getLayoutParams();
                // DISPLAY_WIDTH / 1920 is integer division, so the factor steps in whole units: at
                // 3840 wide it is 2, giving width 150 × 2 × DISPLAY_METRICS, while at 2560 it is
                // still 1.
                lpparams.width = 150 * (Config.DISPLAY_WIDTH / 1920) * Config.DISPLAY_METRICS;
                lpparams.height = 170 * (Config.DISPLAY_WIDTH / 1920) * Config.DISPLAY_METRICS;
                lpparams.setMargins(0, 8 * (Config.DISPLAY_WIDTH / 1920) * Config.DISPLAY_METRICS,
                        0, (10 * (Config.DISPLAY_WIDTH / 1920) * Config.DISPLAY_METRICS));
                layout.setLayoutParams(lpparams);

                FrameLayout.LayoutParams lpimgparams = (FrameLayout.LayoutParams) gridViewAndroidImageView.getLayoutParams();
                lpimgparams.setMargins((10 * (Config.DISPLAY_WIDTH / 1920) * Config.DISPLAY_METRICS), (10 * (Config.DISPLAY_WIDTH / 1920) * Config.DISPLAY_METRICS),
                        (10 * (Config.DISPLAY_WIDTH / 1920) * Config.DISPLAY_METRICS), (45 * (Config.DISPLAY_WIDTH / 1920) * Config.DISPLAY_METRICS));//left top right bottom
                gridViewAndroidImageView.setLayoutParams(lpimgparams);
            }

            gridViewAndroidTextView.setText(gridViewString[position]);
            gridViewAndroidImageView.setImageResource(gridViewImageId[position]);
        }
        return convertView;
    }
}
