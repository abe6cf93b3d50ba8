/* Stand-in for the host middleware's RSA decryption of client-side encrypted text. Not the host's code. */
package com.vellelia.yigo.mid.rsa;

public class RSAClientUtil {
	public static String decryptByPrivate(String privateKey, String text) throws Exception {
		throw new UnsupportedOperationException("RSA: issue 5");
	}
}
