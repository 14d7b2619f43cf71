/*
 * Holds the logger level as a plain string; GeneralConfiguration creates it with "off".
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class LoggerSection {

	private String level;
	
    public static LoggerSection create(String level) {
        LoggerSection out = new LoggerSection();
        out.level = level;
        
        return out;
    }

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
    
}
