/*
 * Reads and writes the localization section of GeneralConfiguration and keeps the system timezone
 * in line with the configured one.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.config.storage.json.LocalizationSection;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

public class LocalizationConfigurationHelper {

    public static void syncSysTimezone() {
        LocalizationSection localization = LocalizationConfigurationHelper.get();
        String sysTimezone = SysTime.getSystemTimezone();
        if (sysTimezone.equals("") || !sysTimezone.equals(localization.getTimezone())) {
            SysTime.setSystemTimezone(localization.getTimezone());
        }
    }
    
    public static LocalizationSection get() {
        return GeneralConfiguration.get().getLocalization();
    }
    
    public static void set(LocalizationSection localization) {
        GeneralConfiguration.get().setLocalization(localization);
        // Applied straight away, unlike syncSysTimezone, which only sets it when the system value
        // is empty or differs.
        SysTime.setSystemTimezone(localization.getTimezone());
    }
}
