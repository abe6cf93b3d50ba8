/* Stand-in for the host payment module's payment result store interface. Not the host's code. */
package com.vellelia.yes.yespay;

import com.vellelia.yes.yespay.servlet.PayNotifyData;

public interface IPaymentResultPersistService {
	PayNotifyData fetch(String key);

	void remove(String key);

	void save(String key, PayNotifyData data);
}
