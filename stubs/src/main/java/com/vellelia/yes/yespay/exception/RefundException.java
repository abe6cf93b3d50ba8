/* Stand-in for the host payment module's refund error. Not the host's code. */
package com.vellelia.yes.yespay.exception;

public class RefundException extends Exception {
	private static final long serialVersionUID = 1L;

	public RefundException(String message) {
		super(message);
	}
}
