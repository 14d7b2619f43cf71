/*
 * Deletes the bacnet agent log files once a day, at midnight in the configured timezone. create
 * builds one shared instance and schedules it on a Timer, first after five minutes and then once a
 * minute. Each run only acts when the clock reads 00:00, so a once-a-minute check is enough to
 * reach that minute. stop cancels the timer.
 */
package eu.evverix.remotecontrol.ehc602.util;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer task deleting the bacnet agent log files at midnight
 */
public class CheckBacnetLogsThread extends TimerTask
{
    private static CheckBacnetLogsThread m_instance = null;
    private static Timer m_threadTimer = null;

    /**
     * Only the first call creates and schedules the task; later calls return the same instance
     * without rescheduling.
     */
    public static CheckBacnetLogsThread create()
    {
        if (m_instance == null)
        {
            m_instance = new CheckBacnetLogsThread();

            m_threadTimer = new Timer();
            // 5 * 60 * 1000 = 300000 ms before the first run, then every 60000 ms.
            final int startWaitTime = 5 * 60 * 1000;
            final int period = 1 * 60 * 1000;
            m_threadTimer.scheduleAtFixedRate(m_instance, startWaitTime, period);
        }
        return m_instance;
    }

    /**
     * Returns null until create has been called.
     */
    public static CheckBacnetLogsThread get()
    {
        return m_instance;
    }

    @Override
    public void run()
    {
        Calendar cal = SysTime.getCalendar();
        // Hour and minute come from SysTime.getCalendar, so midnight means midnight in the
        // configured timezone, not the JVM default.
        if (cal.get( Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) {
            // Log files 1 and 2 are handled separately, and each has its own try block, so a
            // failure on the first still lets the second be deleted.
            for(int i = 1; i <= 2; i++) {
                try {
                    File logFile = new File( SystemPropertiesHelper.getAgentLogFile(i) );
                    if( logFile.exists() ) {
                        logFile.delete();
                    }
                }
                catch (Exception exc) {
                    Logger.logException(exc);
                }
            }
        }
    }

    public void stop()
    {
        // Cancels the timer that runs this task, so no further checks run, and purge drops
        // cancelled tasks from its queue.
        m_threadTimer.cancel();
        m_threadTimer.purge();
    }
}
