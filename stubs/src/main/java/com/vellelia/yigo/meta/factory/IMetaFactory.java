/* Stand-in for the host middleware's metadata lookup. Not the host's code. */
package com.vellelia.yigo.meta.factory;

import com.vellelia.yigo.meta.common.MetaCommonDef;
import com.vellelia.yigo.meta.datamap.MetaMap;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataObjectProfile;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.solution.MetaSolution;

import java.util.List;

public interface IMetaFactory {
	MetaDataObject getDataObject(String key);

	List<MetaDataObjectProfile> getDataObjectList();

	MetaSolution getSolution();

	MetaForm getMetaForm(String key);

	MetaMap getDataMap(String key);

	/** The host's own spelling. */
	MetaCommonDef getCommondDef(String project);
}
