/*
 * Keeps the logger level stored in GeneralConfiguration and the running Logger in step. setLevel
 * and disable write the level to the stored section and then apply it, while init applies the
 * stored level without writing anything.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.config.storage.json.LoggerSection;
import eu.evverix.remotecontrol.ehc602.log.Logger;

public class LoggerConfigurationHelper {

    public static void init() {
        Logger.setLevel(get().getLevel());
    }
    
    public static void setLevel(String level) {
        LoggerSection loggerSection = get();
        loggerSection.setLevel(level);
        set(loggerSection);
        Logger.setLevel(level);
    }
    
    public static boolean isEnabled() {
        return Logger.isEnabled();
    }
    
    public static void disable() {
        LoggerSection loggerSection = get();
        loggerSection.setLevel("off");
        set(loggerSection);
        Logger.setLevel("off");
    }
    
    /**
     * Read from the running Logger, so it reflects the applied level rather than the stored one.
     */
    public static String getLevel() {
        return Logger.getLevelDescr();
    }
    
    private static LoggerSection get() {
        return GeneralConfiguration.get().getLogger();
    }
    
    private static void set(LoggerSection loggerSection) {
        GeneralConfiguration.get().setLogger(loggerSection);
    }
}
