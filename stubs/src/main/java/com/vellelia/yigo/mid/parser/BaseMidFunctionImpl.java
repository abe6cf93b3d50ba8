/* Stand-in for the host middleware's mid-tier formula function. Not the host's code. */
package com.vellelia.yigo.mid.parser;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.parser.IExecutor;

public abstract class BaseMidFunctionImpl {
	public abstract Object evalImpl(String name, DefaultContext context, Object[] args, IExecutor executor) throws Throwable;
}
