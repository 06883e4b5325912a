/*
 * Lists category names as upper-cased labels. getCount reads the size of the map list given to the
 * constructor, and getView inflates one row per call from that list. getItem and getItemId always
 * return null and 0, so callers read rows from the list itself.
 */
package com.synolix.xciptv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoriesListAdapter extends BaseAdapter{
	
	Context context;
	ArrayList<HashMap<String, String>> data;
	HashMap<String, String> resultp = new HashMap<String, String>();
	LayoutInflater inflater;
		
	public CategoriesListAdapter(Context context, ArrayList<HashMap<String, String>> arraylist) {
		this.context = context;
		data = arraylist;
	}

	@Override
	public String getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.activity_cat_ch_item,
				parent, false);
		resultp = data.get(position);
		TextView txt_cat_name = (TextView) itemView.findViewById(R.id.txt_cat_name_ch);
		// Each row must hold a "category_name" value, or get returns null and toUpperCase throws.
		txt_cat_name.setText(resultp.get("category_name").toUpperCase());

		// scale the text on TV screens wider than 1920px
		if (Config.DISPLAY_WIDTH > 1920) {
			if (Config.DEVICE_TYPE.equals("TV")) {
				// Only TVs wider than 1920px enlarge the text: at 2560px this is 16*2560/1920 = 21
				// in integer arithmetic, in sp.
				txt_cat_name.setTextSize((16 * Config.DISPLAY_WIDTH /1920));
			}
		}
		
		return itemView;
	}

}
