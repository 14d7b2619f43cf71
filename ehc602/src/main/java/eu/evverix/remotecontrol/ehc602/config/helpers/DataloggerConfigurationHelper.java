/*
 * Exposes the datalogger settings. The period and the number of days kept are read from
 * SystemPropertiesHelper, while every enable flag, general or per device kind, returns true
 * unconditionally, so none can be switched off here.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

/**
 * Datalogger configuration
 *
 */
public class DataloggerConfigurationHelper {
    /**
     * Returns the stored value as is; its unit and range come from SystemPropertiesHelper.
     */
    public static int getPeriod() {
        return SystemPropertiesHelper.getDataloggerPeriod();
    }

    public static int getMaxDaysStored() {
        return SystemPropertiesHelper.getDataloggerMaxDays();
    }

    public static boolean getEnabled() {
        return true;
    }

    public static boolean getEmrEnabled() {
        return true;
    }

    public static boolean getSensorEnabled() {
        return true;
    }

    public static boolean getGspEnabled() {
        return true;
    }

    public static boolean getPec442Enabled() {
        return true;
    }

    public static boolean getMiscalEnabled() {
        return true;
    }

    public static boolean getChillerEnabled() {
        return true;
    }

    public static boolean getExpModuleEnabled() {
        return true;
    }

    public static boolean getCo2SensorEnabled() {
        return true;
    }

    public static boolean getPressSensorEnabled() {
        return true;
    }

    public static boolean getActuatorEnabled() {
        return true;
    }

    public static boolean getRFGEnabled() {
        return true;
    }
}
