/* Stand-in for the host middleware's dictionary item value (an item's OID). Not the host's code. */
package com.vellelia.yigo.struct.dict;

public class ItemData {
	private final Long oid;

	public ItemData(Long oid) {
		this.oid = oid;
	}

	public Long getOID() {
		return oid;
	}
}
