/*
 * Stand-in for the host middleware's RSA decryption of client-side encrypted text (JDK RSA,
 * RSA/ECB/PKCS1Padding): key = Base64 PKCS#8, text = Base64 ciphertext, result UTF-8. Not the host's code.
 */
package com.vellelia.yigo.mid.rsa;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSAClientUtil {
	public static String decryptByPrivate(String privateKey, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}
}
