/* Stand-in for the host middleware's data map helper. Not the host's code. */
package com.vellelia.yigo.mid.map;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.document.Document;

public class MidDataMapUtil {
	public Document mapWithoutSave(DefaultContext context, String mapKey, Document source, String condition) throws Throwable {
		throw new UnsupportedOperationException("data map " + mapKey + ": issue 9");
	}
}
