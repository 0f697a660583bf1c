/**
 * The English texts shown on screen, looked up by key.
 */
public class Localization {
	/**
	 * Keys sit at even indices, each followed directly by its text, so the array must keep an even
	 * length.
	 */
	private static final String[] TEXTS = {
		"About", "About",
		"All_rights_reserved", "All rights reserved.",
		"Back", "Back",
		"Biorhythm", "Biorhythm",
		"Calculate", "Calculate",
		"Calculate_for", "Calculate for",
		"Date_of_birth", "Date of birth",
		"Earlier", "Earlier",
		"Email", "Email",
		"Emotional", "Emotional",
		"Exit", "Exit",
		"Handango_full_version_link", "Register to get the full version.",
		"Help", "Help",
		"Help_text", "Enter your date of birth and the date to work out, then choose Calculate. "
			+ "Earlier and Later move the date one day back or on.\n"
			+ "The gauges show the physical (23 days), emotional (28 days) and mental (33 days) "
			+ "cycles from low to high. The icon beside each shows whether it is rising, falling "
			+ "or flat.",
		"Later", "Later",
		"Mental", "Mental",
		"OK", "OK",
		"Physical", "Physical",
		"Reg_code", "Registration code",
		"Register", "Register",
		"Registered_for", "Registered for",
		"Registration_failed_text", "The registration code was not accepted. Please check the email and the code.",
		"Registration_failed_title", "Registration failed",
		"Registration_success_text", "The registration code was accepted. Thank you for registering.",
		"Registration_success_title", "Registered",
		"Trail_expired_text", "The trial is over. Please register this copy to go on using it.",
		"Trail_expired_title", "Trial expired"
	};

	/**
	 * Returns the English text for the key, or the key itself if there is none.
	 */
	public static String localize(String key) {
		// Stepping by 2 compares keys only; with a duplicate key the first entry wins, and a null
		// key matches nothing.
		for(int i = 0; i < TEXTS.length; i += 2){
			if(TEXTS[i].equals(key)){
				return TEXTS[i + 1];
			}
		}
		// An unknown key comes back unchanged, so a missing entry shows its key instead of
		// failing.
		return key;
	}
}
