/*
 * Drives WxAdapterImpl end to end: each test builds a WeChat-style XML message, passes it through
 * Start.wechat with a PrintWriter, and checks the reply text or the database rows the handler
 * wrote. The @BeforeAll step has to run before any message is sent. It starts the host, points
 * AccountHelper's SQL.properties at the host's dsn settings, and binds sender 'o11bound' to OID
 * 110001, which most tests rely on. click builds a menu event on top of wechat, and between cuts
 * the encrypted reply apart for the signature and decryption checks.
 */
package com.vellelia.lrp_v3.mid.wechar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.yigo.host.Host;
import com.vellelia.yigo.host.Start;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The WeChat handler's jobs: incoming messages handed to WxAdapterImpl as the host's WeChat servlet does. */
class WeChatJobsTest extends HostTest {

	/**
	 * Runs once before all tests, so the binding row is shared by every test, and 'o11none' stays
	 * unbound throughout.
	 */
	@BeforeAll
	static void accountHelperOnTestDatabase() throws Throwable {
		// host() must come first, because Host.setting reads the dsn values from the started host.
		host();
		// AccountHelper opens its own connection from SQL.properties: the test classes come first on the class path
		Files.writeString(Paths.get("target/test-classes/SQL.properties"), "Driver=org.mariadb.jdbc.Driver\nURL="
				+ Host.setting("dsn.url", null) + "\nUser=" + Host.setting("dsn.user", null) + "\nPassword=" + Host.setting("dsn.password", null));
		update("insert into AccountBinding (openId, OID) values ('o11bound', 110001)");
	}

	/**
	 * For example, click("o11bound", "loadqty") sends
	 * <Event>CLICK</Event><EventKey>loadqty</EventKey> from o11bound.
	 */
	static String click(String from, String key) throws Throwable {
		return wechat(from, "<MsgType>event</MsgType><Event>CLICK</Event><EventKey>" + key + "</EventKey>");
	}

	/** The reply to a message from a sender with these elements. */
	static String wechat(String from, String elements) throws Throwable {
		// Start.wechat writes its reply into this writer, so an empty result means the handler
		// wrote no reply at all.
		StringWriter reply = new StringWriter();
		Start.wechat(new WxAdapterImpl(), "<xml><ToUserName>gh_lrp</ToUserName><FromUserName>" + from
				+ "</FromUserName><CreateTime>1700000000</CreateTime>" + elements + "</xml>", new PrintWriter(reply));
		return reply.toString();
	}

	@Test
	void menuHasScanOperationsAndPhoto() {
		// similar compares the JSON structure without regard to key order: three top buttons,
		// namely a scan, a sub-menu of three click keys, and a photo upload.
		assertTrue(new JSONObject(new WxAdapterImpl().initMenu()).similar(new JSONObject("{button:["
				+ "{name:'作业单扫描',type:scancode_waitmsg,key:oddscan},{name:'操作',sub_button:[{name:'装货',type:click,key:loadqty},"
				+ "{name:'到达',type:click,key:arriveqty},{name:'签收',type:click,key:signqty}]},"
				+ "{name:'图片上传',type:pic_photo_or_album,key:picphoto}]}")));
	}

	@Test
	void oddScanClickAsksOnlyUnboundSendersToBind() throws Throwable {
		// The reply swaps the sender and receiver of the request: it is addressed to o11none and
		// comes from gh_lrp.
		String reply = click("o11none", "oddscan");
		assertTrue(reply.contains("<ToUserName><![CDATA[o11none]]></ToUserName>") && reply.contains("<FromUserName><![CDATA[gh_lrp]]>")
				&& reply.contains("<MsgType><![CDATA[text]]></MsgType>") && reply.contains("<Content><![CDATA[未绑定账号，请绑定账号]]>"), reply);
		// A bound sender's oddscan click gets no reply at all.
		assertEquals("", click("o11bound", "oddscan"));
		// each lookup closes the connection it opened
		long connected = query("show status like 'Threads_connected'").getLong("Value");
		// Threads_connected is the server-wide count of open connections, so the equality holds
		// only if nothing else connects or disconnects during this one lookup.
		click("o11bound", "oddscan");
		assertEquals(connected, query("show status like 'Threads_connected'").getLong("Value"));
	}

	@Test
	void quantityClicksPromptTheInputFormat() throws Throwable {
		// Each quantity key gets its own prompt, with lines separated by \r\n inside the CDATA.
		assertTrue(click("o11bound", "loadqty").contains("<![CDATA[请按格式输入装货数量\r\n格式为:zh+数字\r\n例:zh100]]>"));
		assertTrue(click("o11bound", "arriveqty").contains("<![CDATA[请按格式输入到达数量\r\n格式为:dd+数字\r\n例:dd100]]>"));
		assertTrue(click("o11bound", "signqty").contains("<![CDATA[请按格式输入签收数量\r\n格式为:qs+数字\r\n例:qs100]]>"));
	}

	@Test
	void orderNumberByScanOrTextRepliesCargoLoadQuantities() throws Throwable {
		update("insert into CargoLoadHead (OID, SOID, No, CON_Source_No) values (110001, 110001, 'CL110001', 'SO11')");
		// One detail line with order quantity 10, loading 8 and sign 7; arrival is left unset.
		update("insert into CargoLoadDetail (OID, SOID, POID, CLD_Orde_Num, CLD_Loading_Num, CLD_Sign_Num) values (110002, 110001, 110001, 10, 8, 7)");
		String scan = "<MsgType>event</MsgType><Event>scancode_waitmsg</Event><EventKey>oddscan</EventKey>"
				+ "<ScanCodeInfo><ScanType>qrcode</ScanType><ScanResult>SO11</ScanResult></ScanCodeInfo>";
		// The unset arrival quantity prints as 0, while the stored values print with two decimals,
		// so 10 becomes 10.00.
		String quantities = "<![CDATA[作业单号:CL110001\r\n\t接单数量:10.00\r\n\t装货数量:8.00\r\n\t到达数量:0\r\n\t签收数量:7.00\r\n]]>";
		assertTrue(wechat("o11bound", scan).contains(quantities));
		// The same reply comes back whether the order number arrives as a scancode_waitmsg
		// ScanResult or as plain text.
		assertTrue(wechat("o11bound", "<MsgType>text</MsgType><Content>SO11</Content>").contains(quantities));
		assertTrue(wechat("o11none", scan).contains("未绑定账号，请绑定账号"));
		// An order number with no CargoLoadHead row gets the not-found text.
		assertTrue(wechat("o11bound", "<MsgType>text</MsgType><Content>SO99</Content>").contains("<![CDATA[单据未找到]]>"));
		// Text shaped like the loading input ZH100 gets an empty reply instead of a lookup result.
		assertEquals("", wechat("o11bound", "<MsgType>text</MsgType><Content>ZH100</Content>"));
	}

	@Test
	void imageIsKeptAndAddedToTheOddInformationDocument() throws Throwable {
		// This row's OID 17170 becomes the SOID and POID of the picture row checked below.
		update("insert into OddInformation (OID, SOID, NUM) values (17170, 17170, 'SO11')");
		// PicUrl is a file: URI of this temp file, so the handler fetches the picture from local
		// disk.
		Path picture = Files.write(Files.createTempFile("wx11", ".png"), "picture 11".getBytes());
		assertTrue(wechat("o11bound", "<MsgType>image</MsgType><PicUrl>" + picture.toUri() + "</PicUrl><MsgId>110011</MsgId>")
				.contains("<![CDATA[上传成功]]>"));
		// The path is stored relative to image.dir and named after the MsgId, 110011.png.
		assertEquals("OddInformation/1/110011.png", query("select pic from pic where SOID=17170 and POID=17170").getString("pic"));
		assertEquals("picture 11", Files.readString(Paths.get(Host.setting("image.dir", null), "OddInformation/1/110011.png")));
	}

	@Test
	void locationEventIsStoredOnTheSendersBinding() throws Throwable {
		// A separate binding, so the stored coordinates leave o11bound's row untouched.
		update("insert into AccountBinding (openId, OID) values ('o11moving', 110002)");
		assertEquals("", wechat("o11moving", "<MsgType>event</MsgType><Event>LOCATION</Event><Latitude>23.137466</Latitude>"
				+ "<Longitude>113.352425</Longitude><Precision>119.385040</Precision>"));
		DataTable dt = query("select Latitude, Longitude from AccountBinding where openId='o11moving'");
		// Latitude and longitude are stored exactly as sent; Precision is not checked.
		assertEquals("23.137466/113.352425", dt.getString("Latitude") + "/" + dt.getString("Longitude"));
	}

	@Test
	void safeModeRepliesTheEncryptedEnvelopeOfThePlainReply() throws Throwable {
		String reply;
		// IS_SAFE_MODE is a static flag seen by every test, so the finally block resets it even if
		// click throws.
		Utils.IS_SAFE_MODE = true;
		try {
			reply = click("o11bound", "loadqty");
		} finally {
			Utils.IS_SAFE_MODE = false;
		}
		String encrypt = between(reply, "<Encrypt><![CDATA[", "]]>");
		// The nonce is not read from the reply, so this passes only if the handler signs with
		// "samplenonce".
		String[] parts = { Utils.WX_TOKEN, between(reply, "<TimeStamp>", "<"), "samplenonce", encrypt };
		// The WeChat message signature is the SHA-1 hex of the four strings, sorted and
		// concatenated.
		Arrays.sort(parts);
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(UTF_8))),
				between(reply, "<MsgSignature><![CDATA[", "]]>"));
		// Appending "=" completes the Base64 padding of the key text; the first 16 key bytes also
		// serve as the IV.
		byte[] key = Base64.getDecoder().decode(Utils.AES_KEY + "=");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
		ByteBuffer plain = ByteBuffer.wrap(cipher.doFinal(Base64.getDecoder().decode(encrypt)));
		// The plaintext starts with 16 leading bytes, then a big-endian int giving the XML length,
		// then the XML itself.
		byte[] xml = new byte[plain.position(16).getInt()];
		plain.get(xml);
		assertTrue(new String(xml, UTF_8).contains("<Content><![CDATA[请按格式输入装货数量"));
		// Whatever follows the XML must start with APP_ID; startsWith ignores any padding bytes
		// after it.
		assertTrue(new String(plain.array(), plain.position(), plain.remaining(), UTF_8).startsWith(Utils.APP_ID));
	}

	/**
	 * Returns the text from the end of the first `before` up to the next `after`; for example,
	 * between(reply, "<TimeStamp>", "<") gives the timestamp digits.
	 */
	private static String between(String text, String before, String after) {
		int start = text.indexOf(before) + before.length();
		return text.substring(start, text.indexOf(after, start));
	}
}
