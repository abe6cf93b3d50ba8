/*
 * Registers a payment type under the name "wechat" for the payment router. Every method returns a
 * fixed value and ignores its arguments. isSupport and refund return false, while payconfig and
 * prepay return null.
 */
package com.vellelia.lrp_v3.mid.pay;

import com.vellelia.yes.yespay.IPayment;
import com.vellelia.yes.yespay.PaymentType;
import com.vellelia.yes.yespay.exception.RefundException;

@PaymentType(name = "wechat")
//定义此类的名字，供前台调用时使用
//需要实现IPayment接口，路由器调用此类的方法
public class LRP_Payment implements IPayment {
	@Override
	// 判断微信服务是否生效
	public boolean isSupport() {
		return false;
	}

	@Override
	// 用户获取所需参数定义，便于管理员配置参数
	public String payconfig() {
		return null;
	}

	@Override
	// 用来获取预支付参数，传给微信或支付宝
	public String prepay(String orderId, String subject, String notifyUrl) {
		return null;
	}

	@Override
	// 用于退款
	public boolean refund(String tradeNo, String refundNo, String refundAmount) throws RefundException {
		return false;
	}

}
