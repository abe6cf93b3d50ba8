/*
 * Declares a class whose only member is one private preset string field.
 */
package com.vellelia.lrp_v3.mid.wechar;

public class item {
	/**
	 * 图片链接的MD5值，开发者若需要，可用于验证接收到图片
	 */
	private String PicMd5Sum = "5a75aaca956d97be686719218f275c6b";
}
