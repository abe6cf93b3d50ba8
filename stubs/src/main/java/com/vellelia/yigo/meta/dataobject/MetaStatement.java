/* Stand-in for the host middleware's query statement of a table whose source is a query. Not the host's code. */
package com.vellelia.yigo.meta.dataobject;

public class MetaStatement {
	private final String content;

	public MetaStatement(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
