package brataza;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Selected peak masses of the peak filter.
 */
public class PeakFilterMasses {
	private static final Pattern NUMBER = Pattern.compile("[-+]?\\d*\\.?\\d+");

	/**
	 * The numbers of the text (one a line, or separated by commas or spaces) joined with ",".
	 */
	public static String serializeToRule(String text) {
		String rule = "";
		Matcher m = NUMBER.matcher(text);
		while (m.find())
			rule += (rule.isEmpty() ? "" : ",") + m.group();
		return rule;
	}
}
