/* Stand-in for the host middleware's service interface callable before login. Not the host's code. */
package com.vellelia.yigo.mid.service;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.ArrayList;

public interface IUnsafeExtService {
	Object doCmd(DefaultContext context, ArrayList<Object> args) throws Throwable;
}
