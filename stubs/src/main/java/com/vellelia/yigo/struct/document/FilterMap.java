/* Stand-in for the host middleware's load filter: a document OID. Not the host's code. */
package com.vellelia.yigo.struct.document;

public class FilterMap {
	private Long oid;

	public Long getOID() {
		return oid;
	}

	public void setOID(Long oid) {
		this.oid = oid;
	}
}
