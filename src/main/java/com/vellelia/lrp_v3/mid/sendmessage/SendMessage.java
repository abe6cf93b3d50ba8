/*
 * Sends a verification code as a text message by calling the rule engine web service synchronously
 * through WF_RunRuleServiceStub. The mobile number and the message text travel as a JSON string in
 * the RunRule params.
 */
package com.vellelia.lrp_v3.mid.sendmessage;

import com.vellelia.yigo.common.util.TypeConvertor;

public class SendMessage{
	public Object sendMessage(String mobile, String code) throws Throwable  {
		// Escaping keeps a quote or backslash in the number from ending the JSON string early.
		String number = escapeJson(TypeConvertor.toString(mobile));
		String text = "您的手机验证码为" + TypeConvertor.toString(code) + "，有效期30分钟";
		WF_RunRuleServiceStub stub = new WF_RunRuleServiceStub();
		RunRule params = new RunRule();
		RunRuleE run = new RunRuleE();
		params.setParams("{\"system\":\"XMFBK\",\"mobile\":\"" + number + "\",\"content\":\"" + text + "\"}");
		params.setRulenum("R_S017_ZHYD_MES");
		params.setSysid("YOUR_SYS_ID");
		params.setSyspwd("YOUR_SYS_PASSWORD");
		params.setUserid("admin");
		run.setRunRule(params);
		// runRule blocks until the service replies; the reply's return value is printed and passed
		// back to the caller.
		RunRuleResponseE run_res = stub.runRule(run);
		RunRuleResponse res = run_res.getRunRuleResponse();
		System.out.println("手机验证码发送" + res.get_return());
		return res.get_return();
	}

	// escapes a value for use inside a JSON string literal
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
