/* Stand-in for the host's date helpers. Not the host's code. */
package com.vellelia.yes.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String getDateFormatText(Date date, String format) {
		return date == null ? "" : new SimpleDateFormat(format).format(date);
	}
}
