/*
 * Builds a channel picker from XML passed in the launching intent under "channelXml". onCreate
 * parses that XML into the channels list that backs the list adapter. parseChannelList builds one
 * Channel per channel element from its attributes and from child elements found with
 * getNodeByName. Missing children fall back to empty strings or null. createIntent turns a channel
 * into a launch intent for MainActivity3. With exactly one channel it launches straight away;
 * otherwise tapping a row launches it.
 */
package air.AndroidBroadcaster.activities;

import air.AndroidBroadcaster.R;
import air.AndroidBroadcaster.adapter.ChannelListAdapter;
import air.AndroidBroadcaster.util.Channel;
import air.AndroidBroadcaster.util.Intercom;
import air.AndroidBroadcaster.util.NodeNotFoundException;
import air.AndroidBroadcaster.util.Tally;
import air.AndroidBroadcaster.util.XMLDOMParser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Channels extends Activity {
	ListView listView;
	ArrayList<Channel> channels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channels);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			// Without channel data, go back to the login screen
			Intent intent = new Intent(this, LogIn.class);
			startActivity(intent);
			finish();
			return;
		}

		listView = (ListView) findViewById(R.id.listView);
		channels = new ArrayList<Channel>();
		// The adapter must be attached before parsing, because parseChannelList reads it back from
		// listView and notifies it after each channel is added.
		listView.setAdapter(new ChannelListAdapter(this, channels));

		if (parseChannelList(extras.getString("channelXml"))) {
			// A single channel is opened directly
			if (channels.size()==1) {
				Intent intent = createIntent(channels.get(0));
				if (intent!=null) {
					startActivity(intent);
				}
				else finish();
			}
			else {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Channel ch = (Channel) parent.getAdapter().getItem(position);				
						Intent intent = createIntent(ch);
						
						// Rows whose channel has no rtmp address give a null intent, so tapping
						// them does nothing.
						if (intent!=null) {
							startActivity(intent);
						}
					}
					
				});
			}
		}
		else {
			Toast.makeText(this, "Error while loading data from the server.", Toast.LENGTH_LONG).show();
		}
	}

	

	/**
	 * Returns null when the rtmp address is empty. Otherwise missing tally or intercom servers are
	 * sent as empty strings, so every extra the receiver reads is present. For example, a channel
	 * with rtmp set but no tallyserver element gets "tally" = "".
	 */
	public Intent createIntent(Channel ch)
	{
		Intent intent = null;
		// getAttribute returns an empty string for an absent attribute, so a parsed channel
		// without rtmp reaches this branch rather than failing on null.
		if (!ch.getRtmp().equals("")) {
			intent = new Intent(this, MainActivity3.class);
			intent.putExtra("rtmpUrl", ch.getRtmp());
			intent.putExtra("channelName", ch.getTitle());
			intent.putExtra("channelId", ch.getId());
			intent.putExtra("studioId", ch.getStudioId());
			if (ch.getTally()!=null) {
				intent.putExtra("tally", ch.getTally().getUrl());
			}
			else {
				intent.putExtra("tally", "");
			}
			if (ch.getIntercom()!=null) {
				intent.putExtra("intercom", ch.getIntercom().getUrl());
			}
			else {
				intent.putExtra("intercom", "");
			}
		}
		return intent;
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.channels, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	public boolean parseChannelList(String xmlData) {
		XMLDOMParser parser = new XMLDOMParser();
		InputStream stream = new ByteArrayInputStream(xmlData.getBytes());
		Document doc = parser.getDocument(stream);
		// A null document means parsing failed, and the caller shows an error toast.
		if (doc==null) {
			return false;
		}
		// Matches channel elements at any depth, in document order.
		NodeList nodeList = doc.getElementsByTagName("channel");
		Channel channel = null;
		for (int i=0; i<nodeList.getLength(); i++) {
			channel = new Channel();
			Element e = (Element) nodeList.item(i);
			
			channel.setStream(e.getAttribute("stream"));
			channel.setRtmp(e.getAttribute("rtmp"));
			channel.setId(e.getAttribute("id"));
			
			NodeList subNodeList = e.getChildNodes();
			try {
				Node nodeTitle = getNodeByName("title", subNodeList);				
				// The title comes from the "text" attribute of the first title child. A missing
				// title child leaves an empty title.
				channel.setTitle(nodeTitle.getAttributes().getNamedItem("text").getNodeValue());			

			} catch (NodeNotFoundException e1) {
				channel.setTitle("");			
			}
			
			try {
				Node nodeStudio = getNodeByName("studio", subNodeList);
				channel.setStudioId(nodeStudio.getAttributes().getNamedItem("id").getNodeValue());			

			} catch (NodeNotFoundException e1) {
				channel.setStudioId("");			
			}
			
			
			// All four lookups must succeed. If, say, server has a url but no name, the whole
			// tally is set to null rather than half-filled.
			try {
				Node nodeTallyServer = getNodeByName("tallyserver", subNodeList);
				Node nodeServer = getNodeByName("server", nodeTallyServer.getChildNodes());
				Node nodeTallyServerUrl = getNodeByName("url", nodeServer.getChildNodes());
				Node nodeTallyServerName = getNodeByName("name", nodeServer.getChildNodes());
				String url = nodeTallyServerUrl.getTextContent();
				String name = nodeTallyServerName.getTextContent();
				channel.setTally(new Tally(name, url));			
			}
			catch (NodeNotFoundException e1) {
				channel.setTally(null);
			}
			
			try {
				Node nodeIntercomServer = getNodeByName("intercomserver", subNodeList);
				Node nodeSer = getNodeByName("server", nodeIntercomServer.getChildNodes());
				Node nodeSerUrl = getNodeByName("url", nodeSer.getChildNodes());
				Node nodeSerName = getNodeByName("name", nodeSer.getChildNodes());
				
				channel.setIntercom(new Intercom(nodeSerName.getTextContent(), nodeSerUrl.getTextContent()));
			}
			catch (NodeNotFoundException e1) {
				channel.setIntercom(null);
			}
			
			// The adapter is refreshed after every add, so the list grows one row per channel.
			channels.add(channel);
			((ChannelListAdapter)listView.getAdapter()).notifyDataSetChanged();
		}
		// Returns true even when no channel elements exist, which leaves an empty list rather than
		// an error toast.
		return true;
	}
	
	
	/**
	 * Scans only the direct children, compares names case-insensitively and returns the first
	 * match. It throws instead of returning null, so a chain of lookups can share one catch.
	 */
	private Node getNodeByName(String name, NodeList list) throws NodeNotFoundException {
		Node node=null;
		String nodeName=null;
		for (int i=0; i<list.getLength(); i++) {
			node = list.item(i);
			nodeName = node.getNodeName();
			if (nodeName.equalsIgnoreCase(name))
				return list.item(i);
		}
		throw new NodeNotFoundException(name);//Node not found
	}
	
}
