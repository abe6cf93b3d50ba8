/* Stand-in for the WeChat message-encryption library's error (com.qq.weixin.mp.aes). Own code. */
package com.qq.weixin.mp.aes;

public class AesException extends Exception {
	private static final long serialVersionUID = 1L;

	public AesException(String message, Throwable cause) {
		super(message, cause);
	}
}
