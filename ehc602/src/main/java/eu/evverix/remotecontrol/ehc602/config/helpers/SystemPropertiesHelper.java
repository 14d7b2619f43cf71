package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.SystemProperties;
import eu.evverix.remotecontrol.ehc602.log.Logger;

/**
 * Helper class for obtaining global system properties
 */
public class SystemPropertiesHelper
{
    /**
     * Written by setAgentVersion and read by getAgentVersion with no synchronization; it starts as
     * an empty string, so callers see "" until a version is set.
     */
    public static String m_agentVersion = "";

    /**
     * Returns system EHC home directory path
     * @return System EHC home directory path
     */
    public static String getEhcHomeDir()
    {
        // Paths are joined with "/" by plain concatenation, so a missing property becomes the text
        // "null" inside the path rather than an error.
        return SystemProperties.get().get("home_dir") + "/" + SystemProperties.get().get("ehc_home");
    }

    /**
     * Returns application directory path
     * @return Application directory path
     */
    public static String getApplicationDir()
    {
        return getEhcHomeDir() + "/" + SystemProperties.get().get("backend_dir");
    }

    /**
     * Returns export directory path
     * @return Export directory path
     */
    public static String getExportDir()
    {
        return getApplicationDir() + "/" + SystemProperties.get().get("export_subdir");
    }

    /**
     * Returns application backend configuration files directory path
     * @return Application backend configuration files directory path
     */
    public static String getConfigDir()
    {
        return getApplicationDir() + "/" + SystemProperties.get().get("config_dir");
    }

    /**
     * Returns application backend configuration files for site directory path
     * @return Application backend configuration files for site directory path
     */
    public static String getSiteConfigDir()
    {
        return getConfigDir() + "/site";
    }

    /**
     * Returns application backend configuration default files directory path
     * @return Application backend configuration default files directory path
     */
    public static String getFactoryConfigDir()
    {
        return getConfigDir() + "/factory";
    }

    /**
     * Returns application backend configuration files from frontend upload directory path
     * @return Application backend configuration files from frontend upload directory path
     */
    public static String getUploadConfigDir()
    {
        return getConfigDir() + "/upload";
    }

    /**
     * Returns agent directory path
     * @param agentNumber One or two agents are supported
     * @return Agent directory path, or null for an unsupported agent number
     */
    public static String getAgentDir(int agentNumber)
    {
        // Stays null for any agent number other than 1 or 2.
        String ret = null;

        if (agentNumber == 1)
        {
            ret = SystemProperties.get().get("agent1_dir");
        }
        else if (agentNumber == 2)
        {
            ret = SystemProperties.get().get("agent2_dir");
        }

        return ret;
    }

    /**
     * Returns log directory for specified agent
     * @param agentNumber One or two agents are supported
     * @return Agent log directory path
     */
    public static String getAgentLogDir(int agentNumber)
    {
        // For an unsupported agent number getAgentDir returns null, so this path begins with the
        // text "null/" instead of failing.
        return getAgentDir(agentNumber) + "/" + SystemProperties.get().get("agent_log_subdir");
    }

    /**
     * Returns system agent start script name/path
     * @return Agent start script name/path
     */
    public static String getAgentStartScript()
    {
        return SystemProperties.get().get("agent_start_script");
    }

    /**
     * Returns system agent restart script name/path
     * @return Agent restart script name/path
     */
    public static String getAgentRestartScript()
    {
        return SystemProperties.get().get("agent_restart_script");
    }

    /**
     * Returns system agent kill script name/path
     * @return Agent kill script name/path
     */
    public static String getAgentKillScript()
    {
        return SystemProperties.get().get("agent_kill_script");
    }

    /**
     * Returns agent configuration file name, without path
     * @return Agent configuration file name
     */
    public static String getAgentConfigFileName()
    {
        return SystemProperties.get().get("agent_config_file");
    }

    /**
     * Returns specified agent configuration file name, with path
     * @param agentNumber One or two agents are supported
     * @return Agent configuration file name
     */
    public static String getAgentConfigFile(int agentNumber)
    {
        // Shares the "null/" prefix behaviour of getAgentLogDir for agent numbers other than 1 or
        // 2.
        return getAgentDir(agentNumber) + "/" + SystemProperties.get().get("agent_config_file");
    }

    /**
     * Returns agent statistics file path
     * @param agentNumber One or two agents are supported
     * @return Agent statistics file path
     */
    public static String getAgentStatsFile(int agentNumber)
    {
        return getAgentLogDir(agentNumber) + "/" + SystemProperties.get().get("agent_stats_file");
    }

    /**
     * Returns agent log path
     * @param agentNumber One or two agents are supported
     * @return Agent log file path
     */
    public static String getAgentLogFile(int agentNumber)
    {
        return getAgentLogDir(agentNumber) + "/" + SystemProperties.get().get("agent_log_file");
    }

    /**
     * Returns Agent version
     * @return Agent version
     */
    public static String getAgentVersion()
    {
        return m_agentVersion;
    }

    /**
     * Sets Agent version
     * @param agentVersion Agent version
     */
    public static void setAgentVersion(String agentVersion)
    {
        m_agentVersion = agentVersion;
    }

    /**
     * Returns web server restart script
     * @return Web server restart script
     */
    public static String getWebServerRestartScript()
    {
        return SystemProperties.get().get("webserver_restart_script");
    }

    /**
     * Returns FTP directory
     * @return FTP directory
     */
    public static String getFtpDir()
    {
        return SystemProperties.get().get("ftp_dir");
    }

    /**
     * Returns path of database for storing data of local datalogger
     * @return Datalogger database path
     */
    public static String getDataloggerDb()
    {
        return SystemProperties.get().get("datalogger_db");
    }

    /**
     * Returns datalogger period
     * @return Datalogger period
     */
    public static int getDataloggerPeriod()
    {
        // Throws NumberFormatException if the property is missing or not an integer; there is no
        // default as in convertNumber.
        return Integer.parseInt(SystemProperties.get().get("datalogger_period"));
    }

    /**
     * Returns maximum number of days to be stored in local datalogger db
     * @return Number of days to be stored in local datalogger db
     */
    public static int getDataloggerMaxDays()
    {
        // Throws like getDataloggerPeriod when the property is missing or not numeric.
        return Integer.parseInt(SystemProperties.get().get("datalogger_max_days"));
    }

    /**
     * Returns datalogger assets directory
     * @return Datalogger assets directory
     */
    public static String getDataloggerAssetsDir()
    {
        return getApplicationDir() + "/" + SystemProperties.get().get("datalogger_assets_dir");
    }

    /**
     * Returns path of BEMS delete cloud registration script
     * @return BEMS delete cloud registration script path
     */
    public static String getBemsDeleteCloudRegScript()
    {
        return SystemProperties.get().get("bems_del_cloud_reg_script");
    }

    /**
     * Returns value which specifies maximum allowed size of data directory used by BEMS
     * @return Maximum allowed size of data directory used by BEMS in MB
     */
    public static int getBemsMaxDataSizeMb()
    {
        // Throws like getDataloggerPeriod when the property is missing or not numeric.
        return Integer.parseInt(SystemProperties.get().get("bems_max_data_size_mb"));
    }

    /**
     * Returns path to the wifi directory
     * @return Wifi directory path
     */
    public static String getWifiDir()
    {
        return SystemProperties.get().get("wifi_dir");
    }

    /**
     * Returns start wifi script
     * @return Start wifi script
     */
    public static String getWifiStartScript()
    {
        return SystemProperties.get().get("wifi_start");
    }

    /**
     * Returns stop wifi script
     * @return Stop wifi script
     */
    public static String getWifiStopScript()
    {
        return SystemProperties.get().get("wifi_stop");
    }

    /**
     * Returns service user name
     * @return Service user name
     */
    public static String getServiceUser()
    {
        return SystemProperties.get().get("service_user");
    }

    /**
     * Returns TAW anti flickering time in milliseconds
     * @return Anti flickering time, or -1 if missing or invalid
     */
    public static int getTawAntiFlickeringTime()
    {
        // Goes through convertNumber, so a bad or missing value yields -1 instead of an exception.
        return convertNumber(SystemProperties.get().get("taw_anti_flickering_time_ms"));
    }

    /**
     * Returns period for reading TAW configuration data, in minutes
     * @return Read period, or -1 if missing or invalid
     */
    public static int getTawReadConfigDataPeriod()
    {
        return convertNumber(SystemProperties.get().get("taw_read_config_period_min"));
    }

    /**
     * Returns restore directory
     * @return Restore directory
     */
    public static String getRestoreDir()
    {
        return getApplicationDir() + "/" + SystemProperties.get().get("restore_dir");
    }

    /**
     * Returns test mode interval; the program argument value is used if given
     * @return Test mode interval
     */
    public static int getTestmodeInterval()
    {
        // A value of -1 means no test wait time was passed as a program argument.
        int testWaitTime = ProgramArgumentsHelper.getTestWaitTime();
        if (testWaitTime == -1)
        {
            // Only this fallback path can throw when the property is missing or not numeric.
            return Integer.parseInt(SystemProperties.get().get("testmode_interval"));
        }
        else
        {
            return testWaitTime;
        }
    }

    /**
     * Returns the address the Internet check pings
     * @return ping address, 8.8.8.8 if not configured
     */
    public static String getInternetCheckAddress()
    {
        final String address = SystemProperties.get().get("internet_check_address");

        return address.isEmpty() ? "8.8.8.8" : address;
    }

    /**
     * Returns YLC delay in milliseconds
     * @return YLC delay, 60 if not configured
     */
    public static int getYlcDelay()
    {
        // A missing property gives the default of 60, but a present value that is not numeric
        // still throws.
        final String delay = SystemProperties.get().get("ylc_delay_ms");

        if (delay != null)
        {
            return Integer.parseInt(delay);
        }

        return 60;
    }

    /**
     * Converts string number to integer number
     * @param valueStr Number expressed in string format
     * @return Number in integer format, or -1 if missing or invalid
     */
    private static int convertNumber(String valueStr)
    {
        // -1 is returned both for a missing value and for an unparsable one, so callers cannot
        // tell these cases apart.
        int value = -1;

        if (valueStr != null)
        {
            try
            {
                value = Integer.parseInt(valueStr);
            }
            catch (NumberFormatException ne)
            {
                // The second argument is passed to Logger as a log level; the exception is logged
                // and swallowed.
                Logger.log("Error converting number: " + valueStr, 2);
            }
        }

        return value;
    }
}
