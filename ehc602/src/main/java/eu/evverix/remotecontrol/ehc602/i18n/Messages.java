package eu.evverix.remotecontrol.ehc602.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <b>Localized messages utilities</b><br>
 * This class contains utility methods to retrieve messages based on a
 * already active locale.<br>
 * Messages can be presented as simple text or as text with dynamic parameters.
 */
public class Messages {

	/**
	 * the name of the resource bundle file for localized messages.
	 */
	private static final String BUNDLE_NAME =
			"languages.Yhc700Msg";
	/**
	 * the currently loaded resource bundle
	 */
	private ResourceBundle m_resourceBundle = null;
	
	/**
	 * the instance of the service
	 */
	private static Messages m_instance = null;

	// constructor
	/**
	 * prepares the localized environment; the return locale is set to
	 * the locale passed as argument
	 * @param locale the requested locale
	 */
	public Messages(Locale locale) {
		// The bundle is resolved through this class's own class loader, so the languages folder
		// must be on the same classpath as this class; a missing bundle throws
		// MissingResourceException from the constructor.
		m_resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale,
				getClass().getClassLoader());
	}
	
	/**
	 * builds a locale out of the language part (the first two characters)
	 * of a localization string; the method is made public for convenience.
	 * @param localizationString the source localization settings
	 * @return the locale built out of the language part
	 */
	public static Locale getLocaleFromLocalizationString(String localizationString) {
		Locale locale = null;
		
		// Takes the first two characters as the language code, e.g. "it_IT" gives "it"; a string
		// shorter than two characters throws, and a null argument throws before the null check
		// below.
		String tmpLocale = localizationString.substring(0, 2);

		// match the locale
		if(tmpLocale != null) {
			// Only the language is set, so country-specific bundles are never selected through
			// this locale.
			locale = new Locale(tmpLocale);
			System.out.println("Localization string: " + localizationString + " language: "
					+ locale.getLanguage());
		}

		return locale;
	}
	
	
	// getDynamicString
	/**
	 * returns a text for the localization key with dynamic arguments;
	 * the returned message is constructed by filling in the parameters given in the string
	 * if needed.
	 * if there isn't a text for the given localization key, the key is returned quoted
	 * with an exclamation mark before and after the key itself (e.g., "!key!").
	 * @param key a text key used to reference the message
	 * @param args the arguments to be used to construct the final message
	 * @return the final localized message
	 */
	public static String getDynamicString(String key,
			Object... args) {
		
		// The static accessors depend on init having been called first; until then every lookup
		// returns the fixed text below instead of a message.
		if(m_instance!=null) {
			return m_instance.getMessageDynamicString(key, args);
		} else {
			return "Not initialized";
		}
		
	}	/* getDynamicString */

	
	/**
	 * Internal non static.
	 */
	public String getMessageDynamicString(String key, Object... args) {
		// getString
		try {
			// MessageFormat treats single quotes and braces in the bundle text as syntax, so a
			// literal quote must be written as two quotes in the properties file.
			return MessageFormat.format(m_resourceBundle.getString(key), args);
		} catch (MissingResourceException e) {
			// A missing key yields "!key!" instead of an exception, so callers always get a
			// non-null string.
			return '!' + key + '!';
		}
	}	/* getMessageDynamicString */

	

	
	// getString
	/**
	 * returns a text for the localization key without dynamic arguments;
	 * if there isn't a text for the given localization key, the key is returned quoted
	 * with an exclamation mark before and after the key itself (e.g., "!key!").
	 * @param key a text key used to reference the message
	 * @return the final localized message
	 */
	public static String getString(String key) {
		if(m_instance!=null) {
			return m_instance.getMessageString(key);
		} else {
			return "Not initialized";
		}
	}

	/**
	 * Internal non static.
	 */
	public String getMessageString(String key) {
		// getString
		try {
			return m_resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}	/* getMessageString */
	
	/**
	 * Configura il locale per il messages bundle.
	 * @param locale
	 */
	public static void init(Locale locale) {
		// Replaces the shared instance; later static lookups use the new locale, while strings
		// already returned keep their old language.
		m_instance = new Messages(locale);
	}
}
