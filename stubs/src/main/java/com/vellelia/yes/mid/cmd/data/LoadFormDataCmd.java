/* Stand-in for the host's form load command: the document of a form's data object by OID. Not the host's code. */
package com.vellelia.yes.mid.cmd.data;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.struct.document.FilterMap;

public class LoadFormDataCmd {
	private final String formKey;
	private final FilterMap filterMap;

	public LoadFormDataCmd(String formKey, FilterMap filterMap, Object condition) {
		this.formKey = formKey;
		this.filterMap = filterMap;
	}

	public Object doCmd(DefaultContext context) throws Throwable {
		return new LoadData(context.getVE().getMetaFactory().getMetaForm(formKey).getDataSource().getDataObject(),
				filterMap.getOID() == null ? -1 : filterMap.getOID()).load(context, null);
	}
}
