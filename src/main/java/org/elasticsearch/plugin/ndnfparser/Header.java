/*
 * Holds the header fields of one agent line through getters and setters, with no checks, so any
 * field may be null.
 */
package org.elasticsearch.plugin.ndnfparser;

/** The header of an agent line; NFParseAction copies each of its fields into the filter's input. */
public class Header {

	private String tier;
	private String server;
	private String host;
	private String ver;
	private String path;
	/**
	 * count is kept as text; the tests send the values "true" and "false".
	 */
	private String count;

	public String getTier() {
		return tier;
	}

	public void setTier(String tier) {
		this.tier = tier;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
}
