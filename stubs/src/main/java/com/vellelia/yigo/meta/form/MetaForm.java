/* Stand-in for the host middleware's form metadata: the form's data source. Not the host's code. */
package com.vellelia.yigo.meta.form;

public class MetaForm {
	private final String key;
	private final MetaDataSource dataSource;

	public MetaForm(String key, MetaDataSource dataSource) {
		this.key = key;
		this.dataSource = dataSource;
	}

	public String getKey() {
		return key;
	}

	public MetaDataSource getDataSource() {
		return dataSource;
	}
}
