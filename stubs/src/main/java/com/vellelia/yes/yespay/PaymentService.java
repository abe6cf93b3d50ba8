/* Stand-in for the host payment module's service (billing, not rebuilt): payments stay unpaid, refunds are refused. */
package com.vellelia.yes.yespay;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.ArrayList;

public class PaymentService {
	public static final String CONST_SYSPARA_PAY_NOTIFYURL = "PAY_NOTIFYURL";

	/** Every command ("refund", "Refund", ...) answers false: nothing is paid or refunded here. */
	public Object doCmd(DefaultContext context, ArrayList<Object> args) {
		return Boolean.FALSE;
	}
}
