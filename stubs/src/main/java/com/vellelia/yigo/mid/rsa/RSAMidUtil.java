/*
 * Stand-in for the host middleware's RSA encryption (JDK RSA, RSA/ECB/PKCS1Padding): key = Base64
 * X.509 public key, text UTF-8, result Base64 ciphertext. Not the host's code.
 */
package com.vellelia.yigo.mid.rsa;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSAMidUtil {
	public static String encryptByPublic(String publicKey, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
