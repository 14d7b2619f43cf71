/*
 * Reads or sets the system timezone in test mode. The first argument selects the action, "r" or
 * "w" in any case, and write also needs the timezone name as its second argument. parse records
 * whether the arguments were valid, and executeCommand then answers with the current zone, OK, or
 * an error status. Malformed input yields E1 and a failed write yields E3.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

/**
 * Timezone test command
 */
public class TimezoneTestCommand extends TestCommand
{
    // command-specific actions
    public static final int ACTION_READ = 1; //< action: to read a value
    /**
     * Matches the action number used elsewhere for write, so the values 1 and 2 must stay distinct
     * and non-zero.
     */
    public static final int ACTION_WRITE = 2; //< action: to write a value

    /**
     * Timezone name to write; set only for a valid write command.
     */
    private String m_tz = null;

    public TimezoneTestCommand(String [] params)
    {
        super(TestInterface.CMD_ID_TIMEZONE, params);
    }

    /**
     * parse command-specific arguments
     * @param args the arguments to parse
     */
    @Override
    protected void parse(String [] args)
    {
        // Cleared first, so any path below that does not set it leaves the command marked invalid.
        m_parseOk = false;
        if ( (args != null) && (args.length >= 1) )
        {
            if (parseAction(args[0]))
            {
                if (m_action == ACTION_WRITE)
                {
                    // "tz w" with no name leaves m_parseOk false, and execution then answers E1.
                    if (args.length >= 2)
                    {
                        m_tz = new String(args[1]);
                        // Only a valid write sets this flag; reads leave it as the base class set
                        // it.
                        m_answerBeforeExecute = true;
                        m_parseOk = true;
                    }
                } else if (m_action == ACTION_READ)
                {
                    // no additional params
                    m_parseOk = true;
                }
            }
        }
    }

    /**
     * execute command
     */
    @Override
    protected String executeCommand()
    {
        // Defaults to the format error, so a command that failed parsing answers E1 without
        // touching the system.
        String answer = TestInterface.STATUS_ERR_COMMAND_PARAMS_FORMAT;

        if (m_parseOk)
        {
            if (m_action == ACTION_WRITE)
            {
                Logger.log("Set timezone: " + m_tz);
                if (SysTime.setSystemTimezone(m_tz))
                    answer = TestInterface.STATUS_OK;
                else
                    answer = TestInterface.STATUS_ERR_DEVICE_ERROR;
            } else if (m_action == ACTION_READ)
            {
                // getSystemTimezone returns an empty string if /etc/timezone cannot be read, so
                // the answer is then "tz = ".
                String tz = SysTime.getSystemTimezone();
                Logger.log("Read timezone: " + tz);
                answer = "tz = " + tz;
            }
        }

        return answer;
    }

    /**
     * parse the action character
     * @param param the parameter
     */
    private boolean parseAction(String param)
    {
        boolean ok = false;

        if (param != null)
        {
            if (param.toLowerCase().equals("w"))
            {
                m_action = ACTION_WRITE;
            } else if (param.toLowerCase().equals("r"))
            {
                m_action = ACTION_READ;
            } else
            {
                // Reset to 0 so an unknown letter does not keep an action from an earlier
                // assignment.
                m_action = 0; // no action
            }

            if (m_action != 0)
                ok = true;
        }

        return ok;
    }
}
