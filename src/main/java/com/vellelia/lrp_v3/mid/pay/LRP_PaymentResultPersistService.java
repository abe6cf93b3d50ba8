/*
 * Payment-result store registered at level 1 that keeps no state. fetch returns null for any key,
 * and save and remove do nothing.
 */
package com.vellelia.lrp_v3.mid.pay;

import com.vellelia.yes.yespay.IPaymentResultPersistService;
import com.vellelia.yes.yespay.LevelAnnotation;
import com.vellelia.yes.yespay.servlet.PayNotifyData;

@LevelAnnotation(level = 1)
public class LRP_PaymentResultPersistService implements IPaymentResultPersistService {

	@Override
	public PayNotifyData fetch(String key) {
		//查询支付结果
		return null;
	}

	@Override
	public void remove(String key) {
		//删除支付结果
		
	}

	@Override
	public void save(String key, PayNotifyData data) {
		//保存支付结果 
		
	}

}
