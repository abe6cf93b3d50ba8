/* Stand-in for the host middleware's value conversions; null gives "", 0 or null (dates). Not the host's code. */
package com.vellelia.yigo.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TypeConvertor {
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd" };

	public static String toString(Object o) {
		if (o == null)
			return "";
		if (o instanceof BigDecimal)
			return ((BigDecimal) o).toPlainString();
		if (o instanceof Date) {
			String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o);
			return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
		}
		return o.toString();
	}

	public static Long toLong(Object o) {
		if (o == null || o.toString().trim().isEmpty())
			return 0L;
		if (o instanceof Number)
			return ((Number) o).longValue();
		if (o instanceof Boolean)
			return (Boolean) o ? 1L : 0L;
		return new BigDecimal(o.toString().trim()).longValue();
	}

	public static Integer toInteger(Object o) {
		return toLong(o).intValue();
	}

	public static BigDecimal toBigDecimal(Object o) {
		if (o == null || o.toString().trim().isEmpty())
			return BigDecimal.ZERO;
		if (o instanceof BigDecimal)
			return (BigDecimal) o;
		if (o instanceof Boolean)
			return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
		return new BigDecimal(o.toString().trim());
	}

	public static Boolean toBoolean(Object o) {
		if (o == null)
			return false;
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof Number)
			return ((Number) o).intValue() != 0;
		String s = o.toString().trim();
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	public static Date toDate(Object o) {
		if (o == null || o instanceof Date)
			return (Date) o;
		if (o instanceof Number)
			return new Date(((Number) o).longValue());
		String s = o.toString().trim();
		if (s.isEmpty() || s.equalsIgnoreCase("null"))
			return null;
		if (s.matches("\\d{10,}"))
			return new Date(Long.parseLong(s));
		for (String f : DATE_FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(f);
			format.setLenient(false);
			try {
				return format.parse(s);
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}
}
