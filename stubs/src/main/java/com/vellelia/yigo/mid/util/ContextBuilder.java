/* Stand-in for the host middleware's context factory. Not the host's code. */
package com.vellelia.yigo.mid.util;

import com.vellelia.yigo.common.exception.CoreException;
import com.vellelia.yigo.host.Host;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.document.Document;

public class ContextBuilder {

	/** A root context on a new connection of the running host; its callers take no checked exception. */
	public static DefaultContext create() {
		try {
			return Host.get().newContext();
		} catch (Throwable e) {
			throw new CoreException(-1, "context: " + e.getMessage());
		}
	}

	/** A child context for the document with this OID; loading it makes it the context's document. */
	public static DefaultContext getDefaultContext(DefaultContext parent, long oid) {
		return new DefaultContext(parent);
	}

	public static DefaultContext getDefaultContext(DefaultContext parent, Document document) {
		DefaultContext context = new DefaultContext(parent);
		context.setDocument(document);
		return context;
	}
}
