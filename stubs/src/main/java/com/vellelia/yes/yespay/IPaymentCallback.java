/* Stand-in for the host payment module's callback on a payment notice. Not the host's code. */
package com.vellelia.yes.yespay;

import com.vellelia.yes.yespay.servlet.PayNotifyData;
import com.vellelia.yigo.mid.base.DefaultContext;

public interface IPaymentCallback {
	void doCallback(DefaultContext context, PayNotifyData data);
}
