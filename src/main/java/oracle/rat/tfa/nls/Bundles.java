package oracle.rat.tfa.nls;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message bundles of one language/country, keyed by locale name (e.g. "en-US").
 */
public class Bundles {

	private static final String BASE_NAME = "oracle.rat.tfa.i18n.I18nTfa";
	private static final Map<String, Bundles> instances = new HashMap<String, Bundles>();

	private final Map<String, ResourceBundle> bundles = new HashMap<String, ResourceBundle>();

	private Bundles() {
	}

	/**
	 * @return the en_US bundles holding the "en-US" bundle, null if that bundle cannot be loaded
	 */
	public static synchronized Bundles getInstance() {
		Bundles b = getInstance("en", "US");
		if (b.getBundle("en-US") == null) {
			try {
				b.addBundle("en-US", ResourceBundle.getBundle(BASE_NAME, Locale.US));
			} catch (MissingResourceException e) {
				return null;
			}
		}
		return b;
	}

	public static synchronized Bundles getInstance(String language, String country) {
		String key = language + "_" + country;
		Bundles b = instances.get(key);
		if (b == null) {
			b = new Bundles();
			instances.put(key, b);
		}
		return b;
	}

	public synchronized void addBundle(String locale, ResourceBundle bundle) {
		bundles.put(locale, bundle);
	}

	public synchronized ResourceBundle getBundle(String locale) {
		return bundles.get(locale);
	}
}
