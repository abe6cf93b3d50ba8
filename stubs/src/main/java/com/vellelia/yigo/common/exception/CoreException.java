/* Stand-in for the host middleware's unchecked error with a code. Not the host's code. */
package com.vellelia.yigo.common.exception;

public class CoreException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int code;

	public CoreException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
