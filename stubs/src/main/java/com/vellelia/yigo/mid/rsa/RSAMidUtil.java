/* Stand-in for the host middleware's RSA encryption. Not the host's code. */
package com.vellelia.yigo.mid.rsa;

public class RSAMidUtil {
	public static String encryptByPublic(String publicKey, String text) throws Exception {
		throw new UnsupportedOperationException("RSA: issue 5");
	}
}
