/* Stand-in for the host's string helpers. Not the host's code. */
package com.vellelia.yes.common.util;

import java.util.regex.Pattern;

public class StringUtil {
	/** Splits on the separator taken literally; an empty or null text gives no parts. */
	public static String[] split(String text, String separator) {
		if (text == null || text.isEmpty())
			return new String[0];
		return text.split(Pattern.quote(separator), -1);
	}

	public static boolean isNumeric(Object value) {
		return value != null && value.toString().matches("-?\\d+");
	}
}
