/*
 * Fills a grid of movie tiles from a list of string maps and wires the grid's tap handling.
 * getView inflates a tile, sets its title and poster, and rescales it on screens over 1920px. It
 * then installs an item-click listener on ChannelListActivity.gridView, and each call replaces the
 * one before. The listener reads the tapped row by its own pos from the same list, loads the
 * stored user, builds the movie's stream url and opens MovieInfoActivity.
 */
package com.synolix.xciptv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelListAdapterMovie extends BaseAdapter {
	Context context;
	ArrayList<HashMap<String, String>> data;
	/**
	 * Holds the last row read; getView and the click listener both overwrite it, so it is only
	 * meaningful right after such an assignment.
	 */
	HashMap<String, String> resultp = new HashMap<String, String>();
	LayoutInflater inflater;
	SharedPreferences sf;
	DatabaseHandler db;
	User getUser;

	public ChannelListAdapterMovie(Context context, ArrayList<HashMap<String, String>> arraylist) {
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
		View itemView = inflater.inflate(R.layout.activity_vod_item, parent, false);

		resultp = data.get(position);
		FrameLayout layout_ch_bg = (FrameLayout) itemView.findViewById(R.id.layout_ch_bg);
		TextView txt_streamname = (TextView) itemView.findViewById(R.id.txt_channel_name_list);
		ImageView stream_icon = (ImageView) itemView.findViewById(R.id.img_ch);

		txt_streamname.setText(resultp.get(ChannelListActivity.VOD_NAME));

		// scale the item layout for screens wider than 1920px
		if (Config.DISPLAY_WIDTH > 1920) {
			// The casts require each view to sit in a FrameLayout. Config.DISPLAY_WIDTH / 1920 is
			// integer division here, so the factor moves in whole steps: at 2560px it is 1 and the
			// tile stays 100 times DISPLAY_METRICS wide, and at 3840px it is 2 and the tile is 200
			// times DISPLAY_METRICS.
			FrameLayout.LayoutParams rlParams1 = (FrameLayout.LayoutParams) layout_ch_bg.getLayoutParams();
			rlParams1.width = 100 * (Config.DISPLAY_WIDTH /1920) * (Config.DISPLAY_METRICS);
			rlParams1.height = 190 * (Config.DISPLAY_WIDTH /1920) * (Config.DISPLAY_METRICS);
			rlParams1.setMargins(0, 8 * (Config.DISPLAY_WIDTH /1920) * (Config.DISPLAY_METRICS), 0, 10 * (Config.DISPLAY_WIDTH /1920) * (Config.DISPLAY_METRICS));
			layout_ch_bg.setLayoutParams(rlParams1);

			FrameLayout.LayoutParams rlParams2 = (FrameLayout.LayoutParams) stream_icon.getLayoutParams();
			rlParams2.width = 100 * (Config.DISPLAY_WIDTH /1920) * (Config.DISPLAY_METRICS);
			rlParams2.height = 150 * (Config.DISPLAY_WIDTH /1920) * (Config.DISPLAY_METRICS);
			rlParams2.setMargins(0, 0, 0, 40 * (Config.DISPLAY_WIDTH /1920) * (Config.DISPLAY_METRICS));
			stream_icon.setLayoutParams(rlParams2);

			FrameLayout.LayoutParams rlParams3 = (FrameLayout.LayoutParams) txt_streamname.getLayoutParams();
			rlParams3.height = 40 * (Config.DISPLAY_WIDTH /1920) * (Config.DISPLAY_METRICS);
			txt_streamname.setLayoutParams(rlParams3);
		}

		if (Config.DISPLAY_WIDTH > 1920) {
		    if (Config.DEVICE_TYPE.equals("TV")) {
				// Here the width is multiplied before the division, so a 2560px TV gets
				// 11*2560/1920 = 14 sp.
				txt_streamname.setTextSize((11 * Config.DISPLAY_WIDTH /1920));
			}
			else
				txt_streamname.setTextSize(11);
		} else {
			txt_streamname.setTextSize(11);
		}

		// An empty icon value shows the bundled poster. Otherwise Picasso loads the url, with the
		// same drawable as placeholder and on error.
		if (resultp.get(ChannelListActivity.TV_STREAM_ICON).equals("")) {
			String stream_Icon = resultp.get(ChannelListActivity.TV_STREAM_ICON);

			Picasso.with(context).load(R.drawable.xciptv_vod).fit().centerCrop().into(stream_icon);

		} else {
			String stream_Icon = resultp.get(ChannelListActivity.TV_STREAM_ICON);

			Picasso.with(context).load(stream_Icon)
			.placeholder(R.drawable.xciptv_vod)
			.error(R.drawable.xciptv_vod)
			.fit()
			.centerCrop()
			.into(stream_icon);
		}

		ChannelListActivity.gridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parentView, View clickedView,
							int pos, long id) {
						sf = context.getSharedPreferences("com.synolix.xciptv", Context.MODE_PRIVATE);
						db = new DatabaseHandler(context);
						getUser = db.GetUser();
						String username = getUser.getUsername();
						String password = getUser.getPassword();
						String url = getUser.getServer();
						// This prefix, server/movie/username/password/, is used only when the row
						// has no direct source.
						String url1 = url + "/movie/" + username + "/" + password + "/";

						// Records in the shared Config that the current selection is a movie,
						// before the activity starts.
						Config.WHICH_CAT = "MOVIE";

						resultp = data.get(pos);

						Intent i = new Intent(context, MovieInfoActivity.class);
						i.putExtra("name", resultp.get(ChannelListActivity.VOD_NAME));
						i.putExtra("stream_id", resultp.get(ChannelListActivity.VOD_STREAM_ID));

						// With no direct source the url is the prefix, then the stream id, ".",
						// and the container extension; for example, id 42 with extension mp4 ends
						// in "/42.mp4". Otherwise the direct source is passed unchanged.
						if (resultp.get(ChannelListActivity.VOD_DIRECT_SOURCE).equals(""))
							i.putExtra("streamurl", url1 + resultp.get(ChannelListActivity.VOD_STREAM_ID) + "." + resultp.get(ChannelListActivity.VOD_CONTAINER_EXTENSION));
						else
							i.putExtra("streamurl", resultp.get(ChannelListActivity.VOD_DIRECT_SOURCE));
						i.putExtra("category_list", ChannelListActivity.categorieslList.toString());
						i.putExtra("position", String.valueOf(pos));
						context.startActivity(i);

					}

				});

		return itemView;
	}

}
