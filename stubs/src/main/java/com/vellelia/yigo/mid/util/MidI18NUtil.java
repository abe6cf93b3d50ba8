/* Stand-in for the host middleware's localized text lookup; the given text when the string table has none. Not the host's code. */
package com.vellelia.yigo.mid.util;

import com.vellelia.yigo.mid.base.VE;

public class MidI18NUtil {
	public static String getLocaleString(VE ve, String group, String text) {
		String s = ve.getMetaFactory().getSolution().getStrings().getString(ve.getEnv().getLocale(), group, text);
		return s == null ? text : s;
	}
}
