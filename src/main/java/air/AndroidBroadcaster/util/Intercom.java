/*
 * Holds a name and URL given at construction; priority stays 0 and country stays empty because
 * nothing here sets them.
 */
package air.AndroidBroadcaster.util;

public class Intercom {
	private int priority = 0;
	private String country = "";
	private String url = "";
	private String name = "";
	public Intercom(String name, String url) {
		this.name = name;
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
