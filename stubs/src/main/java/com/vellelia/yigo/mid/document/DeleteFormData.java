/* Stand-in for the host middleware's delete through a form: the form's data object decides the tables. Not the host's code. */
package com.vellelia.yigo.mid.document;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.document.Document;

public class DeleteFormData extends DeleteData {
	private final String formKey;

	public DeleteFormData(String formKey, Document document) {
		super(formKey, document);
		this.formKey = formKey;
	}

	@Override
	protected MetaDataObject dataObject(DefaultContext context) {
		return context.getVE().getMetaFactory().getMetaForm(formKey).getDataSource().getDataObject();
	}
}
