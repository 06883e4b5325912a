/*
 * Fills the channel grid used for live TV, favourites, catch-up and radio from a list of string
 * maps, and decides what a tap or long press does. getView inflates a tile, sets its upper-cased
 * name and logo, and rescales it on screens over 1920px. On every call it also re-installs both a
 * long-click and a click listener on ChannelListActivity.gridView. Both listeners branch on the
 * global Config.WHICH_CAT. A long press in "FAV" offers removal from the favourites table and the
 * list. A tap opens the player, the catch-up details or the radio player, with a url built from
 * the stored user or taken from the row's direct source.
 */
package com.synolix.xciptv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ChannelListAdapterRadioTV extends BaseAdapter {
	Context context;
	ArrayList<HashMap<String, String>> data;
	/**
	 * Last row read by getView or a listener; each of them overwrites it.
	 */
	HashMap<String, String> resultp = new HashMap<String, String>();
	LayoutInflater inflater;
	SharedPreferences sf;
	DatabaseHandler db;
	User getUser;

	public ChannelListAdapterRadioTV(Context context, ArrayList<HashMap<String, String>> arraylist) {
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

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new tile is inflated on every call and convertView is not reused, so each tile's
			// sizes are set from scratch.
			View itemView = inflater.inflate(R.layout.activity_channel_item,
					parent, false);

			resultp = data.get(position);

			FrameLayout layout_ch_bg = (FrameLayout) itemView.findViewById(R.id.layout_ch_bg);
			TextView txt_streamname = (TextView) itemView.findViewById(R.id.txt_channel_name_list);
			ImageView stream_icon = (ImageView) itemView.findViewById(R.id.img_ch);

			// scale the item layout for screens wider than 1920px
			if (Config.DISPLAY_WIDTH > 1920) {
				FrameLayout.LayoutParams rlParams1 = (FrameLayout.LayoutParams) layout_ch_bg.getLayoutParams();
				// Each size is multiplied by the width before the division by 1920, so it grows in
				// proportion to the screen.
				rlParams1.width = 100 * Config.DISPLAY_WIDTH / 1920 * (Config.DISPLAY_METRICS);
				rlParams1.height = 140 * Config.DISPLAY_WIDTH / 1920 * (Config.DISPLAY_METRICS);
				rlParams1.setMargins(0, 8 * Config.DISPLAY_WIDTH / 1920 * (Config.DISPLAY_METRICS), 0, 10 * Config.DISPLAY_WIDTH / 1920 * (Config.DISPLAY_METRICS));
				layout_ch_bg.setLayoutParams(rlParams1);

				FrameLayout.LayoutParams rlParams2 = (FrameLayout.LayoutParams) stream_icon.getLayoutParams();
				rlParams2.width = 100 * Config.DISPLAY_WIDTH / 1920 * (Config.DISPLAY_METRICS);
				rlParams2.height = 100 * Config.DISPLAY_WIDTH / 1920 * (Config.DISPLAY_METRICS);
				rlParams2.setMargins(0, 0, 0, 40 * Config.DISPLAY_WIDTH / 1920 * (Config.DISPLAY_METRICS));
				stream_icon.setLayoutParams(rlParams2);

				FrameLayout.LayoutParams rlParams3 = (FrameLayout.LayoutParams) txt_streamname.getLayoutParams();
				rlParams3.height = 40 * Config.DISPLAY_WIDTH / 1920 * (Config.DISPLAY_METRICS);
				txt_streamname.setLayoutParams(rlParams3);
			}

			// Each row needs a non-null TV_NAME value, or toUpperCase throws.
			txt_streamname.setText(resultp.get(ChannelListActivity.TV_NAME).toUpperCase());

		if (Config.DISPLAY_WIDTH > 1920) {
			// Only TVs wider than 1920px scale the text, for example 11*2560/1920 = 14 sp at
			// 2560px; all other devices keep 11 sp.
			if (Config.DEVICE_TYPE.equals("TV"))
				txt_streamname.setTextSize((11 * Config.DISPLAY_WIDTH /1920));
			else
				txt_streamname.setTextSize(11);
		} else {
			txt_streamname.setTextSize(11);
		}

			// An empty logo value uses the bundled TV drawable. Otherwise the url is loaded, with
			// that drawable as placeholder and error image.
			if (resultp.get(ChannelListActivity.TV_STREAM_ICON).equals("")) {
				String stream_Icon = resultp.get(ChannelListActivity.TV_STREAM_ICON);
				Picasso.with(context).load(R.drawable.xciptv_tv).fit().into(stream_icon);
			} else {
				String img_url = resultp.get(ChannelListActivity.TV_STREAM_ICON);
				Picasso.with(context).load(img_url)
					.placeholder(R.drawable.xciptv_tv)
					.error(R.drawable.xciptv_tv)
					.fit().into(stream_icon);
			}

			// This replaces any listener an earlier getView call installed. The pressed row is
			// looked up by pos, not by this tile's position, so whichever copy is installed
			// behaves the same.
			ChannelListActivity.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parentView, View v, final int pos, long id) {
					resultp = data.get(pos);

					// Only favourites get a removal dialog; in other categories the press is just
					// logged and still consumed.
					if (Config.WHICH_CAT.equals("FAV")) {

						LayoutInflater li = LayoutInflater.from(context);
						View promptsView = li.inflate(R.layout.xciptv_dialog, null);

						final AlertDialog myAlertDialog = new AlertDialog.Builder(context).create();
						myAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));

						myAlertDialog.setView(promptsView);

						TextView text = (TextView) promptsView.findViewById(R.id.txt_title_xd);
						text.setText("Remote From Favorites!\n Are you sure?");

						Button button1 = (Button) promptsView.findViewById(R.id.button_yes);
						button1.setText("Remove");
						Button button2 = (Button) promptsView.findViewById(R.id.button_no);
						button2.setText("Cancel");

						button1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The stream id is read from the long-pressed row, the one removed
								// below.
								new DatabaseHandler(context).DeleteFavourite(data.get(pos).get(ChannelListActivity.TV_STREAM_ID));

								// This removes the row from the same list object the caller passed
								// in, and later rows shift down. The database delete therefore
								// reads the row by pos before this line. notifyDataSetChanged then
								// makes the grid re-read getCount and redraw.
								data.remove(pos);
								myAlertDialog.dismiss();
								notifyDataSetChanged();
							}
						});

						button2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								myAlertDialog.dismiss();
							}
						});

						myAlertDialog.show();
					}
					Log.d("XCIPTV_TAG", "---------------Long Press-----");
					// Returning true marks the long press as handled, so the grid does not also
					// deliver a click for it.
					return true;
				}
			});

		ChannelListActivity.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View clickedView, int pos, long id) {
				resultp = data.get(pos);

				// Preferences and the stored user are loaded afresh on each tap.
				sf = context.getSharedPreferences("com.synolix.xciptv", Context.MODE_PRIVATE);
				db = new DatabaseHandler(context);
				getUser = db.GetUser();

				// A tap in any category other than TV, FAV, CATCHUP or RADIO matches no branch and
				// does nothing.
				if (Config.WHICH_CAT.equals("TV")) {
					Intent i = new Intent(context, PlayStreamActivity.class);

					if (resultp.get(ChannelListActivity.TV_DIRECT_SOURCE).equals(""))
					{
						String username = getUser.getUsername();
						String password = getUser.getPassword();
						String url = getUser.getServer();
						String url1 = url + "/live/" + username + "/" + password + "/";

						// With no direct source the url is server/live/username/password/, then
						// the stream id, ".", and the saved streamFormat; for example, id 42 with
						// format ts ends in "/42.ts".
						i.putExtra("streamurl", url1 + resultp.get(ChannelListActivity.TV_STREAM_ID) + "." + sf.getString("streamFormat", null));
					}
					else
					{
						i.putExtra("streamurl", resultp.get(ChannelListActivity.TV_DIRECT_SOURCE));
					}

					i.putExtra("name", resultp.get(ChannelListActivity.TV_NAME));
					i.putExtra("stream_id", resultp.get(ChannelListActivity.TV_STREAM_ID));
					// The full and filtered channel lists are passed as strings, together with pos
					// as a string.
					i.putExtra("c_array", ChannelListActivity.channelList.toString());
					i.putExtra("c_array_filtered", ChannelListActivity.channelList_filtered.toString());
					i.putExtra("category_list", ChannelListActivity.categorieslList.toString());
					i.putExtra("position", String.valueOf(pos));
					context.startActivity(i);

				} //if which cat tv
				else if (Config.WHICH_CAT.equals("FAV")) {
					// The adapter's own rows become a JSON array, with each map as an object. The
					// array is sent as both the full and the filtered channel list, so pos refers
					// to this favourites list.
					JSONArray array = new JSONArray(data);


					Intent i = new Intent(context, PlayStreamActivity.class);

					if (resultp.get(ChannelListActivity.TV_DIRECT_SOURCE).equals(""))
					{
						String username = getUser.getUsername();
						String password = getUser.getPassword();
						String url = getUser.getServer();
						String url1 = url + "/live/" + username + "/" + password + "/";

						i.putExtra("streamurl", url1 + resultp.get(ChannelListActivity.TV_STREAM_ID) + "." + sf.getString("streamFormat", null));
					}
					else
					{
						i.putExtra("streamurl", resultp.get(ChannelListActivity.TV_DIRECT_SOURCE));
					}

					i.putExtra("name", resultp.get(ChannelListActivity.TV_NAME));
					i.putExtra("stream_id", resultp.get(ChannelListActivity.TV_STREAM_ID));
					i.putExtra("c_array", array.toString());
					i.putExtra("c_array_filtered", array.toString());
					i.putExtra("category_list", ChannelListActivity.categorieslList.toString());
					i.putExtra("position", String.valueOf(pos));
					context.startActivity(i);

				} //if which cat fav
				else if (Config.WHICH_CAT.equals("CATCHUP")) {
					// Catch-up needs no stream url; only the name, stream id and archive duration
					// are passed on.
					Intent i = new Intent(context, CatchupDetailsActivity.class);
					i.putExtra("name", resultp.get(ChannelListActivity.TV_NAME));
					i.putExtra("stream_id", resultp.get(ChannelListActivity.TV_STREAM_ID));
					i.putExtra("tv_archive_duration", resultp.get(ChannelListActivity.TV_TV_ARCHIVE_DURATION));
					context.startActivity(i);

				} //if which cat catchup
				else if (Config.WHICH_CAT.equals("RADIO")) {
					//for radio
					Intent i = new Intent(context, RadioPlayerActivity.class);

					// Radio builds its url the same way but sends it under the "stream" extra, and
					// it also passes the logo url.
					if (resultp.get(ChannelListActivity.TV_DIRECT_SOURCE).equals(""))
					{
						String username = getUser.getUsername();
						String password = getUser.getPassword();
						String url = getUser.getServer();
						String url1 = url + "/live/" + username + "/" + password + "/";

						i.putExtra("stream", url1 + resultp.get(ChannelListActivity.TV_STREAM_ID) + "." + sf.getString("streamFormat", null));
					}
					else
					{
						i.putExtra("stream", resultp.get(ChannelListActivity.TV_DIRECT_SOURCE));
					}

					i.putExtra("radioname", resultp.get(ChannelListActivity.TV_NAME));
					i.putExtra("stream_icon", resultp.get(ChannelListActivity.TV_STREAM_ICON));
					context.startActivity(i);
				}

			}

		});

		return itemView;
	}
}
