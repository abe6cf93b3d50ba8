/* Stand-in for the host middleware's service process (a step the host runs on a context). Not the host's code. */
package com.vellelia.yigo.mid.service;

public interface IServiceProcess<T> {
	void process(T context) throws Throwable;
}
