/*
 * Reads integer processing options from a raw key/value option string that the parent class
 * parses, each option under its own fixed key. A missing key defaults to "0", values are trimmed,
 * and the parse error message names the key.
 */
package mycommon;

import brataza.MyUtils;

public class CustomModParser extends KeyValueParser {

	public CustomModParser(String rawOptions) {
		super(rawOptions);
	}

	public static final String ENABLE_CALIBRATION_KEY = "calibration";
	public static final String USE_FEATURE_FINDER = "use_feature_finder";
	public static final String USE_PICO = "use_pico";
	public static final String RESAMPLE_ION_MOBILITY_RATE = "resample_ion_mobility_rate";
	public static final String RESAMPLE_RETENTION_TIME_RATE = "resample_retention_time_rate";

	
	final String errorPrefix = "Failed to parse the value for ";
	
	public int calibrationOption() {
		String v = value(ENABLE_CALIBRATION_KEY, "0").trim();
		return MyUtils.toIntegerSafe(v, errorPrefix + ENABLE_CALIBRATION_KEY);
	}
	
	public int useFeatureFinderOption() {
		String v = value(USE_FEATURE_FINDER, "0").trim();
		return MyUtils.toIntegerSafe(v, errorPrefix + USE_FEATURE_FINDER);
	}
	
	/**
	 * An absent key gives false; otherwise only a value that parses to exactly 1 enables it, so
	 * "2" or "0" give false.
	 */
	public boolean usePico() {
		if (!containsKey(USE_PICO))
			return false;
		String v = value(USE_PICO, "0").trim();
		return MyUtils.toIntegerSafe(v, errorPrefix + USE_PICO) == 1;
	}
	
	public int resampleIonMobilityRateOption() {
		String v = value(RESAMPLE_ION_MOBILITY_RATE, "0").trim();
		return MyUtils.toIntegerSafe(v, errorPrefix + RESAMPLE_ION_MOBILITY_RATE);
	}
	
	public int resampleRetentionTimeRateOption() {
		String v = value(RESAMPLE_RETENTION_TIME_RATE, "0").trim();
		return MyUtils.toIntegerSafe(v, errorPrefix + RESAMPLE_RETENTION_TIME_RATE);
	}
}
