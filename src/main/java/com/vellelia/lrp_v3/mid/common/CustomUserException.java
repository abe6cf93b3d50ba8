/*
 * A core exception that carries a caller-supplied code and message and always reports the fixed
 * group code 32787.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.exception.CoreException;

public class CustomUserException extends CoreException {
	public static final int BASE_ERROR = 1;

	protected int getGroupCode() {
		return 32787;
	}

	private static final long serialVersionUID = 1L;

	public CustomUserException(int code, String message) {
		super(code, message);
	}

}
