/*
 * Lists every data object known to the metadata factory as "key,caption;" entries, one per object
 * in list order. It returns an empty string when the list is empty.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.yigo.meta.dataobject.MetaDataObjectProfile;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;

import java.util.ArrayList;

public class LRP_GetDataObjectKey implements IExtService {
	@Override
	public Object doCmd(DefaultContext ctx, ArrayList<Object> args)
			throws Throwable {
		StringBuffer s= new StringBuffer();
		IMetaFactory mata=ctx.getVE().getMetaFactory();
		int size =mata.getDataObjectList().size();
		for(int i=0;i<size;i++)
		{
			// Each list entry is cast to MetaDataObjectProfile to read its key and caption.
			String value =((MetaDataObjectProfile) mata.getDataObjectList().get(i)).getKey();
			String caption =((MetaDataObjectProfile) mata.getDataObjectList().get(i)).getCaption();
			value=value+","+caption+";";
			s.append(value);
		}
		return s.toString();
	}

}
