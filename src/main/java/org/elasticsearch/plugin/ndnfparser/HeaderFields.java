package org.elasticsearch.plugin.ndnfparser;

import java.util.List;

/** One agent line: the header that names where the logs come from, and its messages. */
public class HeaderFields {

	private Header header;
	private List<Message> msg;

	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public List<Message> getMsg() {
		return msg;
	}

	public void setMsg(List<Message> msg) {
		this.msg = msg;
	}
}
