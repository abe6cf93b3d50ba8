/*
 * Stand-in for the host middleware's data map run: maps the context's document by the map (with
 * its post-process, see MidDataMapUtil) and saves the target. Not the host's code.
 */
package com.vellelia.yigo.mid.map;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.struct.document.Document;

public class MapData {
	private final String mapKey;

	public MapData(String mapKey) {
		this.mapKey = mapKey;
	}

	/** Returns the saved target document. */
	public Object map(DefaultContext context) throws Throwable {
		Document target = new MidDataMapUtil().mapWithoutSave(context, mapKey, context.getDocument(), "");
		return new SaveData(target.getMetaDataObject(), null, target).save(new DefaultContext(context));
	}
}
