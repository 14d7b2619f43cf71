/*
 * Pairs a language and a timezone string, built in one step by create or set separately; neither
 * value is checked, so either may be null.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class LocalizationSection {

	private String language;
	private String timezone;

	public static LocalizationSection create(String language, String timezone) {
		LocalizationSection out = new LocalizationSection();
		out.language = language;
		out.timezone = timezone;

		return out;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

}
