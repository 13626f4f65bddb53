package web;

import java.util.prefs.Preferences;

/**
 * Base address of the web service that every web request is sent to (an endpoint such as
 * "/status/<serial>/" is appended). It is one setting, "wolf.web.url": a system property of that
 * name wins (runs and tests, e.g. -Dwolf.web.url=http://127.0.0.1:18080), otherwise the value
 * last saved from Power User Settings. With neither there is no address, and nothing is sent.
 */
public class WebBaseURL {

	public static final String SETTING = "wolf.web.url";

	private static final Preferences PREFERENCES = Preferences.userRoot().node(WebBaseURL.class.getName());

	private WebBaseURL() {}

	public static String getBaseURL() {
		return trim(System.getProperty(SETTING, PREFERENCES.get(SETTING, "")));
	}

	/**
	 * Saves the address for later runs; it also replaces the system property of this run, if one
	 * was given, so the edit takes effect at once.
	 */
	public static void setBaseURL(String url) {
		String value = trim(url);
		PREFERENCES.put(SETTING, value);
		if (System.getProperty(SETTING) != null) {
			System.setProperty(SETTING, value);
		}
	}

	// endpoints start with "/", so a trailing "/" of the address is dropped
	private static String trim(String url) {
		return url == null ? "" : url.trim().replaceAll("/+$", "");
	}
}
