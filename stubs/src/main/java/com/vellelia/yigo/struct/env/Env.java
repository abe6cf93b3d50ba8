/* Stand-in for the host middleware's session environment: locale, user ids and session values. Not the host's code. */
package com.vellelia.yigo.struct.env;

import java.util.HashMap;
import java.util.Map;

public class Env {
	private final Map<String, Object> values = new HashMap<>();
	private String locale = "zh-CN";
	private long userID;
	private long guestUserID;

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public long getUserID() {
		return userID;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}

	public long getGuestUserID() {
		return guestUserID;
	}

	public void setGuestUserID(long guestUserID) {
		this.guestUserID = guestUserID;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	@Override
	public String toString() {
		return new java.util.TreeMap<>(values).toString();
	}
}
