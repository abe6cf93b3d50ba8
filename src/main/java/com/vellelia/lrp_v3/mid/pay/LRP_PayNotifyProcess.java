/*
 * Payment-notify hooks whose bodies hold no logic. process returns null, check returns false, and
 * fail and success write nothing to the response.
 */
package com.vellelia.lrp_v3.mid.pay;

import com.vellelia.yes.yespay.servlet.IPayNotifyProcess;
import com.vellelia.yes.yespay.servlet.PayNotifyData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LRP_PayNotifyProcess implements IPayNotifyProcess {

	@Override
	public PayNotifyData process(HttpServletRequest request) {
		return null;
	}

	@Override
	public void fail(HttpServletResponse response, String message) {
		
		
	}

	@Override
	public void success(HttpServletResponse response) {
		
	}

	@Override
	public boolean check(HttpServletRequest request) {
		return false;
	}

}
