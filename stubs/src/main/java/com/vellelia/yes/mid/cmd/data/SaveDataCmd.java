/* Stand-in for the host's form save command: saves a document of the form's data object. Not the host's code. */
package com.vellelia.yes.mid.cmd.data;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.struct.document.Document;

public class SaveDataCmd {
	private final String formKey;
	private final Document document;

	public SaveDataCmd(String formKey, Document document) {
		this.formKey = formKey;
		this.document = document;
	}

	public Object doCmd(DefaultContext context) throws Throwable {
		return new SaveData(context.getVE().getMetaFactory().getMetaForm(formKey).getDataSource().getDataObject(), null,
				document).save(context);
	}
}
