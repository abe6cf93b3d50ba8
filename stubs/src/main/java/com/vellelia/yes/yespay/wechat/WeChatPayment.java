/* Stand-in for the host payment module's WeChat channel: its parameter keys. Not the host's code. */
package com.vellelia.yes.yespay.wechat;

public class WeChatPayment {
	public static final String CONST_SYSPARA_WECHAT_APIKEY = "WECHAT_APIKEY";
	public static final String CONST_SYSPARA_WECHAT_APPID = "WECHAT_APPID";
	public static final String CONST_SYSPARA_WECHAT_PARTERID = "WECHAT_PARTERID";
	public static final String CONST_SYSPARA_WECHAT_CERT_PATH_ = "WECHAT_CERT_PATH";
}
