/* Stand-in for the host middleware's service interface, called by registry name. Not the host's code. */
package com.vellelia.yigo.mid.service;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.ArrayList;

public interface IExtService {
	Object doCmd(DefaultContext context, ArrayList<Object> args) throws Throwable;
}
