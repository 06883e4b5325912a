/*
 * Feeds the settings menu grid, pairing each label in gridViewString with the image resource id at
 * the same index in gridViewImageId. getView binds both into the item layout, inflating it only
 * when no view is recycled. When Config.DISPLAY_WIDTH exceeds 1920, newly inflated items are
 * enlarged in proportion to it and to Config.DISPLAY_METRICS.
 */
package com.synolix.xciptv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingsMenuAdapter extends BaseAdapter {

    private Context mContext;
    private final String gridViewString[];
    private final int gridViewImageId[];

    /**
     * Both arrays are held by reference. The icon array must be at least as long as the label
     * array, because getCount uses the label length.
     */
    public SettingsMenuAdapter( Context context, String[] gridViewString, int[] gridViewImageId ) {
        mContext = context;
        this.gridViewImageId = gridViewImageId;
        this.gridViewString = gridViewString;
    }

    @Override
    public int getCount() {
        // Each label is one grid cell, so the icon array is indexed up to this count.
        return gridViewString.length;
    }

    @Override
    public Object getItem( int position ) {
        // No item objects or ids are exposed; click handlers must work from the position.
        return null;
    }

    @Override
    public long getItemId( int position ) {
        return 0;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent ) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A view is inflated and sized only when none is recycled; text and icon are bound to
        // the position every time.
        if (convertView == null) {
            convertView = new View(mContext);
            convertView = layoutInflater.inflate(R.layout.activity_settings_menu_item, null);

            ImageView gridViewAndroidImageView = convertView.findViewById(R.id.img_settings_icon);
            FrameLayout layout = convertView.findViewById(R.id.layout_settings);

            // scale the item size and margins on displays wider than 1920
            if (Config.DISPLAY_WIDTH > 1920) {
                FrameLayout.LayoutParams lpparams = (FrameLayout.LayoutParams) layout.getLayoutParams();
                // Each size is multiplied by the width before the division by 1920: at 3840 wide
                // the width is 150 × 2 × DISPLAY_METRICS, at 2560 it is 200 × DISPLAY_METRICS.
                lpparams.width = 150 * Config.DISPLAY_WIDTH / 1920 * Config.DISPLAY_METRICS;
                // Integer division truncates before the multiplication by DISPLAY_METRICS. At
                // width 2000, the height is 170 × 2000 / 1920 = 177, not 177.08.
                lpparams.height = 170 * Config.DISPLAY_WIDTH / 1920 * Config.DISPLAY_METRICS;
                lpparams.setMargins(0, 8 * Config.DISPLAY_WIDTH / 1920 * Config.DISPLAY_METRICS,
                        0, (10 * Config.DISPLAY_WIDTH / 1920 * Config.DISPLAY_METRICS));
                layout.setLayoutParams(lpparams);

                FrameLayout.LayoutParams lpimgparams = (FrameLayout.LayoutParams) gridViewAndroidImageView.getLayoutParams();
                // The image margins scale the same way, with a larger bottom margin. At width
                // 2000, the sides and top become 10 and the bottom becomes 46, each then
                // multiplied by DISPLAY_METRICS. At widths of 1920 or less, the layout's own sizes
                // stay in effect.
                lpimgparams.setMargins((10 * Config.DISPLAY_WIDTH / 1920 * Config.DISPLAY_METRICS), (10 * Config.DISPLAY_WIDTH / 1920 * Config.DISPLAY_METRICS),
                        (10 * Config.DISPLAY_WIDTH / 1920 * Config.DISPLAY_METRICS), (45 * Config.DISPLAY_WIDTH / 1920 * Config.DISPLAY_METRICS));//left top right bottom
                gridViewAndroidImageView.setLayoutParams(lpimgparams);
            }
        }
        ((TextView) convertView.findViewById(R.id.txt_settings_text)).setText(gridViewString[position]);
        ((ImageView) convertView.findViewById(R.id.img_settings_icon)).setImageResource(gridViewImageId[position]);
        return convertView;
    }
}
