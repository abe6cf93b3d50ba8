package com.vellelia.lrp_v3.mid.wechar;

import cn.zr.wx4j.util.WxUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The handler's WeChat helpers: the SDK's settings, reply XML and encryption (inherited from
 * WxUtils), and the download of a received picture.
 */
public class Utils extends WxUtils {

	/** The content at a URL (http or file); null when it cannot be read. */
	public static InputStream getISByUrl(String url) {
		try {
			return new URL(url).openStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
