package com.vellelia.lrp_v3.mid.tmsdriverapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.yigo.host.SmsRuleServer;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The driver app: login, registration, SMS codes, order steps, payment and refund. */
class DriverAppTest extends HostTest {

	@Test
	void verificationCodeIsStoredForHalfAnHourAndSentBySms() throws Throwable {
		com.sun.net.httpserver.HttpServer sms = SmsRuleServer.start(0);
		System.setProperty("syspara.SMSServiceURL", "http://127.0.0.1:" + sms.getAddress().getPort() + "/sms");
		try {
			assertEquals(true, service("LRP_VerificationCodeSave", "13900050001"));
		} finally {
			sms.stop(0);
		}
		DataTable dt = query("select Code, timestampdiff(minute, now(), ExpireTime) m from LRP_VerificationCode where Mobile='13900050001'");
		assertTrue(dt.getString("Code").matches("\\d{6}") && dt.getLong("m") >= 29, dt.getString("Code"));
		List<String> sent = Files.readAllLines(SmsRuleServer.outbox());
		assertTrue(sent.get(sent.size() - 1).endsWith("13900050001\t您的手机验证码为" + dt.getString("Code") + "，有效期30分钟"));
	}
}
