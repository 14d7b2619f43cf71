package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.json.TAWConfiguration;

/**
 * Helper class for getting TAW configuration
 */
public class TAWConfigurationHelper
{
    //Types of connection
    public static final int UPX_CONN_TYPE_CBUS = 0;
    /**
     * These values identify the connection type; callers compare against them, so renumbering
     * changes what stored values mean.
     */
    public static final int UPX_CONN_TYPE_RS485 = 1;
    public static final int UPX_CONN_TYPE_ETH = 2;

    /**
     * Returns whether date is updated automatically
     * @return Date is updated automatically
     */
    public static boolean getDateAutomaticUpdate()
    {
        // Every method here reads the shared TAWConfiguration instance on each call, so results
        // follow any reload of it.
        return TAWConfiguration.get().getDateAutomaticUpdate();
    }

    /**
     * Returns Season Flag
     * @return Season Flag
     */
    public static int getSeasonFlag()
    {
        return TAWConfiguration.get().getSeasonFlag();
    }

    /**
     * Returns has configuration changed
     * @return Has configuration changed
     */
    public static boolean isConfigurationChanged()
    {
        return TAWConfiguration.get().isConfigurationChanged();
    }

    /**
     * Marks configuration changes as accepted
     */
    public static void configurationChangesAccepted()
    {
        // Call after consuming a change so isConfigurationChanged stops reporting it.
        TAWConfiguration.get().configurationChangesAccepted();
    }

}
