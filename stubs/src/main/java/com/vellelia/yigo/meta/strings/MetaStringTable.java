/*
 * Stand-in for the host middleware's string table: "lang.group.key = text" rows of the
 * solution's strings.properties; null when a text is not there. Not the host's code.
 */
package com.vellelia.yigo.meta.strings;

import java.util.Properties;

public class MetaStringTable {
	private final Properties texts;

	public MetaStringTable(Properties texts) {
		this.texts = texts;
	}

	public String getString(String lang, String group, String key) {
		return texts.getProperty(lang + "." + group + "." + key);
	}
}
