/*
 * Collects key/value patches in the order they were added and writes them into the shared
 * States.mod_text, after its custom-modification marker. Callers reset, add patches, then apply;
 * applying with no patches leaves mod_text untouched.
 */
package brataza;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Patches of the parameters that the checks ask for, applied as key=value lines of the custom section of mod_text.
 */
public class StatePatcher {
	private final States states;
	private final Map<String, String> desired_patches = new LinkedHashMap<String, String>();

	public StatePatcher(States states) {
		this.states = states;
	}

	public void reset() {
		desired_patches.clear();
	}

	public void addDesiredPatch(String key, String value) {
		desired_patches.put(key, value);
	}

	public void applyDesiredPatches() {
		final String marker = States.CUSTOM_MODIFICATION_TEXT_STRING;
		String text = states.mod_text;
		if (desired_patches.isEmpty())
			return;
		// Without a marker, one is appended on its own line; only the text after the first marker
		// is patched.
		if (!text.contains(marker))
			text += (text.isEmpty() || text.endsWith("\n") ? "" : "\n") + marker;
		final int start = text.indexOf(marker) + marker.length();
		String custom = text.substring(start);
		for (Map.Entry<String, String> patch : desired_patches.entrySet()) {
			final String line = patch.getKey() + "=" + patch.getValue();
			// Every existing line setting the key, with optional spaces or tabs, is replaced;
			// otherwise the line is appended. For example, key "x" and value "2" turn "x = 1" into
			// "x=2".
			Matcher m = Pattern.compile("(?m)^[ \\t]*" + Pattern.quote(patch.getKey()) + "[ \\t]*=.*$").matcher(custom);
			custom = m.find() ? m.replaceAll(Matcher.quoteReplacement(line)) : custom + "\n" + line;
		}
		states.mod_text = text.substring(0, start) + custom;
	}
}
