/*
 * Holds a node name and URL given at construction; priority stays 0 and country stays empty
 * because nothing here sets them.
 */
package air.AndroidBroadcaster.util;

public class Tally {
	private int priority = 0;
	private String country = "";
	private String url = "";
	private String name = "";
	public Tally(String node_name, String url) {
		this.name = node_name;
		this.url = url;
	}	
	public int getPriority() {
		return priority;
	}
	public String getCountry() {
		return country;
	}
	public String getUrl() {
		return url;
	}
	public String getName() {
		return name;
	}
}
