package mycommon;

import java.util.prefs.Preferences;

/**
 * User preferences stored under the node named by {@code base}.
 */
public class Prefs {
	private final Preferences node;

	public Prefs(String base) {
		node = Preferences.userRoot().node(base);
	}

	public void put(String key, String value) {
		node.put(key, value);
	}

	public String get(String key, String defaultValue) {
		return node.get(key, defaultValue);
	}
}
