/* Stand-in for the host's start listener, run once when the host starts. Not the host's code. */
package com.vellelia.yes.base;

import com.vellelia.yigo.mid.base.DefaultContext;

public interface IStartListener {
	void invoke(DefaultContext context) throws Throwable;
}
