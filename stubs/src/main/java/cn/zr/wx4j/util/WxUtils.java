/*
 * Stand-in for the WeChat SDK's helpers (cn.zr.wx4j.util.WxUtils): the account settings from the
 * host settings (wechat.token, wechat.aeskey, wechat.appid, wechat.safemode), a reply message as
 * WeChat's reply XML, and WeChat's message encryption (AES-CBC of random 16 bytes + length + XML +
 * app id, Base64, SHA-1 signature, XML envelope) done with the JDK. Own code.
 */
package cn.zr.wx4j.util;

import cn.zr.wx4j.model.sendMsg.Message;

import com.qq.weixin.mp.aes.AesException;
import com.vellelia.yigo.host.Host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds a passive reply's XML from a message's fields by reflection and wraps it in WeChat's
 * encrypted reply envelope, with the account settings read from the host settings once when the
 * class loads.
 */
public class WxUtils {
	public static final String WX_TOKEN = Host.setting("wechat.token", "");
	public static final String AES_KEY = Host.setting("wechat.aeskey", "");
	public static final String APP_ID = Host.setting("wechat.appid", "");
	public static boolean IS_SAFE_MODE = Boolean.parseBoolean(Host.setting("wechat.safemode", "false"));

	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/** The reply XML: the message's fields by name, superclass fields first; text in CDATA, unset fields left out. */
	public static String message2Xml(Message msg) {
		StringBuilder xml = new StringBuilder("<xml>\n");
		appendFields(msg, xml);
		return xml.append("</xml>").toString();
	}

	private static void appendFields(Object o, StringBuilder xml) {
		List<Class<?>> classes = new ArrayList<>();
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
			classes.add(0, c);
		for (Class<?> c : classes)
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				Object v;
				try {
					f.setAccessible(true);
					v = f.get(o);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				if (v == null)
					continue;
				xml.append('<').append(f.getName()).append('>');
				if (v instanceof Number)
					xml.append(v);
				else if (v instanceof String)
					xml.append("<![CDATA[").append(v).append("]]>");
				else
					appendFields(v, xml.append('\n'));
				xml.append("</").append(f.getName()).append(">\n");
			}
	}

	/** WeChat's encrypted reply envelope of an XML message. */
	public static String encryptMsg(String token, String aesKey, String appId, String xml, String timestamp, String nonce)
			throws AesException {
		try {
			byte[] key = Base64.getDecoder().decode(aesKey + "=");
			byte[] text = xml.getBytes(StandardCharsets.UTF_8);
			byte[] app = appId.getBytes(StandardCharsets.UTF_8);
			int length = 16 + 4 + text.length + app.length;
			int pad = 32 - length % 32;
			ByteBuffer plain = ByteBuffer.allocate(length + pad);
			SecureRandom random = new SecureRandom();
			for (int i = 0; i < 16; i++)
				plain.put((byte) LETTERS.charAt(random.nextInt(LETTERS.length())));
			plain.putInt(text.length).put(text).put(app);
			while (plain.hasRemaining())
				plain.put((byte) pad);
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
			String encrypt = Base64.getEncoder().encodeToString(cipher.doFinal(plain.array()));
			String[] parts = { token, timestamp, nonce, encrypt };
			Arrays.sort(parts);
			String signature = HexFormat.of().formatHex(
					MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8)));
			return "<xml>\n<Encrypt><![CDATA[" + encrypt + "]]></Encrypt>\n<MsgSignature><![CDATA[" + signature
					+ "]]></MsgSignature>\n<TimeStamp>" + timestamp + "</TimeStamp>\n<Nonce><![CDATA[" + nonce
					+ "]]></Nonce>\n</xml>";
		} catch (Exception e) {
			throw new AesException("encrypt: " + e.getMessage(), e);
		}
	}
}
