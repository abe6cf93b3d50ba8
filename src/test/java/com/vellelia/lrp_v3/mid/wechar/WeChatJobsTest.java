package com.vellelia.lrp_v3.mid.wechar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.yigo.host.Host;
import com.vellelia.yigo.host.Start;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The WeChat handler's jobs: incoming messages handed to WxAdapterImpl as the host's WeChat servlet does. */
class WeChatJobsTest extends HostTest {

	@BeforeAll
	static void accountHelperOnTestDatabase() throws Throwable {
		host();
		// AccountHelper opens its own connection from SQL.properties: the test classes come first on the class path
		Files.writeString(Paths.get("target/test-classes/SQL.properties"), "Driver=org.mariadb.jdbc.Driver\nURL="
				+ Host.setting("dsn.url", null) + "\nUser=" + Host.setting("dsn.user", null) + "\nPassword=" + Host.setting("dsn.password", null));
	}

	/** The reply to a message from a sender with these elements. */
	static String wechat(String from, String elements) throws Throwable {
		StringWriter reply = new StringWriter();
		Start.wechat(new WxAdapterImpl(), "<xml><ToUserName>gh_lrp</ToUserName><FromUserName>" + from
				+ "</FromUserName><CreateTime>1700000000</CreateTime>" + elements + "</xml>", new PrintWriter(reply));
		return reply.toString();
	}

	@Test
	void menuHasScanOperationsAndPhoto() {
		assertTrue(new JSONObject(new WxAdapterImpl().initMenu()).similar(new JSONObject("{button:["
				+ "{name:'作业单扫描',type:scancode_waitmsg,key:oddscan},{name:'操作',sub_button:[{name:'装货',type:click,key:loadqty},"
				+ "{name:'到达',type:click,key:arriveqty},{name:'签收',type:click,key:signqty}]},"
				+ "{name:'图片上传',type:pic_photo_or_album,key:picphoto}]}")));
	}
}
