/* Part of the stand-in host: reads solution/registry.properties (UTF-8, keys case-insensitive, in file order). */
package com.vellelia.yigo.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Registry {
	private final Map<String, String> values = new LinkedHashMap<>();
	private final Map<String, String> exactKeys = new LinkedHashMap<>();

	public Registry(Path file) throws IOException {
		try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.isEmpty() || line.startsWith("#") || eq < 0)
					continue;
				String key = line.substring(0, eq).trim();
				values.put(key.toLowerCase(), line.substring(eq + 1).trim());
				exactKeys.put(key.toLowerCase(), key);
			}
		}
	}

	public String get(String key) {
		return values.get(key.toLowerCase());
	}

	public String exactKey(String key) {
		return exactKeys.get(key.toLowerCase());
	}

	/** The names after the prefix, as written, in file order. */
	public List<String> keys(String prefix) {
		List<String> list = new ArrayList<>();
		for (String k : exactKeys.values())
			if (k.toLowerCase().startsWith(prefix.toLowerCase()))
				list.add(k.substring(prefix.length()));
		return list;
	}
}
