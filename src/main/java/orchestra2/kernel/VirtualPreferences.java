/*
 * Stores the redirect settings and the working directory in the user's Preferences node for this
 * package. The getters fall back to FileBasket's static fields when nothing is stored.
 */
package orchestra2.kernel;

import java.util.prefs.Preferences;

/** Keeps the redirect settings and the working directory in the user's preferences. */
public class VirtualPreferences {
	private final Preferences prefs = Preferences.userNodeForPackage(VirtualPreferences.class);

	public boolean getRedirect() {
		// Unset keys give the current FileBasket defaults.
		return prefs.getBoolean("redirect", FileBasket.redirect);
	}

	public String getRedirectFrom() {
		return prefs.get("redirectFrom", FileBasket.redirectFrom);
	}

	public String getRedirectTo() {
		return prefs.get("redirectTo", FileBasket.redirectTo);
	}

	public void setRedirect(boolean redirect) {
		// The Preferences backing store may save a put later than the call.
		prefs.putBoolean("redirect", redirect);
	}

	public void putRedirectFrom(String from) {
		prefs.put("redirectFrom", from);
	}

	public void putRedirectTo(String to) {
		prefs.put("redirectTo", to);
	}

	public void putWorkingDirectory(String dir) {
		prefs.put("workingDirectory", dir);
	}
}
