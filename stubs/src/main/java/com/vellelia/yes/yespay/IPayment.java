/* Stand-in for the host payment module's payment channel interface (billing; not rebuilt). Not the host's code. */
package com.vellelia.yes.yespay;

import com.vellelia.yes.yespay.exception.RefundException;

public interface IPayment {
	boolean isSupport();

	String payconfig();

	String prepay(String orderId, String subject, String notifyUrl);

	boolean refund(String tradeNo, String refundNo, String refundAmount) throws RefundException;
}
