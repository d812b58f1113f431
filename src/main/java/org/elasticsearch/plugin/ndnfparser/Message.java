package org.elasticsearch.plugin.ndnfparser;

/** One log message of an agent line; NFParseAction copies each of its fields into the filter's input. */
public class Message {

	private Object message;
	private String timestamp;

	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
