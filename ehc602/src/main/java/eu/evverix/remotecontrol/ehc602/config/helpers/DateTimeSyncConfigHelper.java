package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.network.NtpConfigFile;
import eu.evverix.remotecontrol.ehc602.config.storage.json.DateTimeSection;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.util.Calendar;

/**
 * Configuration of date/time synchronization
 *
 */
public class DateTimeSyncConfigHelper {
    /**
     * Gets date/time section from config file
     * @return Date/time configuration
     */
    public static DateTimeSection get() {
        // Returns the section held by the general configuration.
        return GeneralConfiguration.get().getDateTimeSync();
    }

    /**
     * Sets date/time section on config file
     * @param dateTime Date/time configuration
     */
    public static void set(DateTimeSection dateTime) {
        // Mode change affects the NTP time synch mechanism
        // => save session mode
        String sessionMode = get().getMode();
        GeneralConfiguration.get().setDateTimeSync(dateTime);

        // Servers are passed only in custom NTP mode; otherwise null goes to generateFile.
        String[] ntpServers = null;
        if(isNtpCustom(dateTime.getMode()))
            ntpServers = dateTime.getServers();
        NtpConfigFile.generateFile(ntpServers);

        // Transitions: manual to manual does nothing, automatic to manual stops NTP, manual to
        // automatic starts it, automatic to automatic restarts it to pick up new servers.
        if(isManual(dateTime.getMode())) {
            // Manual mode selected
            if(!isManual(sessionMode)) {
                // NTP synch running, stop it
                SysTime.setNtpTime(false);
                Logger.log("Set NTP time off");
            }
        }
        else {
            // Automatic mode selected
            if(isManual(sessionMode)) {
                // NTP synch not running, start it
                SysTime.setNtpTime(true);
                Logger.log("Set NTP time on");
            }
            else {
                // Already running, update servers
                SysTime.restartTimeSynch();
            }
        }
    }

    /**
     *
     * @return Selected mode
     */
    public static String getMode() {
        return get().getMode();
    }

    /**
     * Get custom NTP servers if configured
     * @return Array of strings with NTP servers IP
     */
    public static String[] getServers() {
        return get().getServers();
    }

    /**
     * Sets date and time from a formatted string
     * @param dateTime String with date and time provided by client
     */
    public static boolean setDateTimeManual(String dateTime) {
        // Returns false unless the mode is manual and the string is non-null and parses.
        boolean res = false;
        if (isManual(get().getMode())) {
            if (dateTime != null) {
                Calendar dateTimeStruct = SysTime.getDateTimeFromString(dateTime);

                if(dateTimeStruct != null) {
                    SysTime.setTime(dateTimeStruct.getTimeInMillis());
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * The comparison is case-sensitive, and a null mode throws NullPointerException.
     */
    private static boolean isManual(String mode) {
        return(mode.equals("manual"));
    }

    private static boolean isNtpCustom(String mode) {
        return(mode.equals("customntp"));
    }
}
