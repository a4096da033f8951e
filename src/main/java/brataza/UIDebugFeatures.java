package brataza;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug features named in the parameters' features text, one a line.
 */
public class UIDebugFeatures {
	private final List<String> features = new ArrayList<String>();

	public void importFeatures(String[] lines) {
		for (String line : lines)
			features.add(line.trim());
	}

	public boolean hasFeature(String feature) {
		// Matched whole and case-sensitively against the trimmed lines, blank lines included.
		return features.contains(feature);
	}
}
