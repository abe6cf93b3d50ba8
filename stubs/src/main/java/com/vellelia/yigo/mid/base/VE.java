/* Stand-in for the host middleware's virtual environment: session environment and metadata. Not the host's code. */
package com.vellelia.yigo.mid.base;

import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.struct.env.Env;

public class VE {
	private final IMetaFactory metaFactory;
	private final Env env;

	public VE(IMetaFactory metaFactory, Env env) {
		this.metaFactory = metaFactory;
		this.env = env;
	}

	public IMetaFactory getMetaFactory() {
		return metaFactory;
	}

	public Env getEnv() {
		return env;
	}
}
