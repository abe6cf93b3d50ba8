/* Stand-in for the host middleware's form data source. Not the host's code. */
package com.vellelia.yigo.meta.form;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;

public class MetaDataSource {
	private final MetaDataObject dataObject;

	public MetaDataSource(MetaDataObject dataObject) {
		this.dataObject = dataObject;
	}

	public MetaDataObject getDataObject() {
		return dataObject;
	}
}
