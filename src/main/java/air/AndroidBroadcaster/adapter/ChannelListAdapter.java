/*
 * Adapts a list of channels to a list view, with one built-in single-line row per channel showing
 * its title. The adapter holds the caller's list itself, so changes to that list show after
 * notifyDataSetChanged.
 */
package air.AndroidBroadcaster.adapter;

import air.AndroidBroadcaster.util.Channel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the channels of the list it wraps by their titles.
 */
public class ChannelListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<Channel> channels;

	public ChannelListAdapter(Context context, ArrayList<Channel> channels) {
		this.context = context;
		this.channels = channels;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Channel getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when the list view has none to recycle; a recycled row just gets
		// its text replaced.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
		return convertView;
	}
}
