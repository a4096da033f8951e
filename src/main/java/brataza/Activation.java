package brataza;

import mycommon.ActivationBase;

/**
 * The activation of this installation. Where the legacy licence is in use, the activation code and the user's
 * name are the ones stored in the preferences; otherwise the code is empty and the engine checks its own licence.
 */
public class Activation extends ActivationBase {
	static final String PREFS_BASE = "brataza";

	public Activation() {
		super(PREFS_BASE, MyUtils.isDemoVersion());
		if (MyUtils.useLegacyLicense()) {
			activation_code = loadCodeFromPrefs();
			user_display_name = (loadFirstFromPrefs() + " " + loadLastFromPrefs()).trim();
		}
	}
}
