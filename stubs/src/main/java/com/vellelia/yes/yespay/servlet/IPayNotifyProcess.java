/* Stand-in for the host payment module's notice reader interface. Not the host's code. */
package com.vellelia.yes.yespay.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IPayNotifyProcess {
	PayNotifyData process(HttpServletRequest request);

	void fail(HttpServletResponse response, String message);

	void success(HttpServletResponse response);

	boolean check(HttpServletRequest request);
}
