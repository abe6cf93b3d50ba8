/*
 * Supplies payment system parameters from an in-memory map. The constructor fills the map with
 * WeChat credentials, the certificate path and the notify URL, keyed by constants from
 * WeChatPayment and PaymentService. getPara answers each lookup from that map.
 */
package com.vellelia.lrp_v3.mid.pay;

import com.vellelia.yes.yespay.IParaService;
import com.vellelia.yes.yespay.LevelAnnotation;
import com.vellelia.yes.yespay.PaymentService;
import com.vellelia.yes.yespay.wechat.WeChatPayment;

import java.util.HashMap;
import java.util.Map;

@LevelAnnotation(level = 100)
//实现IParaService
public class LRP_getParaService implements IParaService {
	/**
	 * One map per instance. The constructor writes it and nothing else here changes it afterwards.
	 */
	private Map<String, String> data = new HashMap<String, String>();
	//使用data中存到的KEY，用来获取相应的配置信息
	public LRP_getParaService() {
		// 测试数据
		//微信支付
		data.put(WeChatPayment.CONST_SYSPARA_WECHAT_APIKEY, "YOUR_WECHAT_API_KEY");
		data.put(WeChatPayment.CONST_SYSPARA_WECHAT_APPID, "YOUR_WECHAT_APP_ID");
		data.put(WeChatPayment.CONST_SYSPARA_WECHAT_PARTERID, "YOUR_WECHAT_PARTNER_ID");
		// 不同的操作系统，对路径的定义不同linux以/开头，win是C:/
		data.put(WeChatPayment.CONST_SYSPARA_WECHAT_CERT_PATH_, "/home/demo/certs/apiclient_cert.p12");
		data.put(PaymentService.CONST_SYSPARA_PAY_NOTIFYURL, "http://pay-notify.example/yigo/PayNotify");

	}

	/**
	 * HashMap.get returns null for any key the constructor did not put.
	 */
	@Override
	public String getPara(String key) {
		// 根据KEY获取data中的值
		return data.get(key);
	}

}
