/* Stand-in for the host middleware's mid-tier error. Not the host's code. */
package com.vellelia.yigo.mid.base;

import com.vellelia.yigo.common.exception.CoreException;

public class MidCoreException extends CoreException {
	private static final long serialVersionUID = 1L;

	public MidCoreException(int code, String message) {
		super(code, message);
	}
}
