/*
 * Stores each key=value line with key and value trimmed; a later duplicate key overwrites the
 * earlier one.
 */
package mycommon;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses {@code key=value} lines; other lines are ignored.
 */
public class KeyValueParser {
	private final Map<String, String> values = new HashMap<String, String>();

	public KeyValueParser(String rawOptions) {
		for (String line : rawOptions.split("\r?\n")) {
			int equals = line.indexOf('=');
			// A position above zero skips lines with no '=' or a leading one. Splitting at the
			// first '=' lets values contain '='.
			if (equals > 0)
				values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
		}
	}

	public String value(String key, String defaultValue) {
		String v = values.get(key);
		return v == null ? defaultValue : v;
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}
}
