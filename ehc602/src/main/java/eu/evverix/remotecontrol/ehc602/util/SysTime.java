package eu.evverix.remotecontrol.ehc602.util;

import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Utilities for manage system time
 */
public class SysTime
{
    private static SystemUtils m_sysUtils = new SystemUtils();

    /**
     * return timezone as string
     */
    public static String getTimezone()
    {
        // This is the configured application timezone, not the one in /etc/timezone; all
        // formatting here uses it.
        return GeneralConfiguration.get().getLocalization().getTimezone();
    }

    /**
     * Set timezone
     * @param timezone the timezone to be set
     */
    public static void setTimezone(String timezone)
    {
        m_sysUtils.setTimezone(timezone);
    }

    /**
     * get the system timezone string by reading /etc/timezone file
     */
    public static String getSystemTimezone()
    {
        // Returns an empty string when the file is missing, unreadable or empty; only the first
        // line is used.
        String tz = "";

        try( BufferedReader br = new BufferedReader(new FileReader("/etc/timezone")) )
        {
            String line = br.readLine();

            if (line != null)
                tz = line;
        } catch (Exception e)
        {
            Logger.logException(e);
        }

        return tz;
    }

    /**
     * Change system timezone
     * @param tz_string the timezone string to be set
     */
    public static boolean setSystemTimezone(String tz_string)
    {
        // A new SystemUtils is used here; the result reports whether the change worked.
        SystemUtils systemUtils = new SystemUtils();
        return systemUtils.setTimezone(tz_string);
    }

    /**
     * check if time is updated because synchronized using NTP servers
     */
    public static boolean isTimeUpdated()
    {
        if (m_sysUtils.isNtpSynchronized())
            return true;
        else
            return false;
    }

    /**
     * set RTC time
     * @warning this method should be used only in test mode
     */
    public static int setTimeForTest(Calendar calendar)
    {
        long timeSet = calendar.getTimeInMillis();

        return m_sysUtils.setSystemDateTimeForTest(timeSet);
    }

    /**
     * set system time
     * @param timeSet the time to set, in unix timestamp millis
     */
    public static void setTime(long timeSet)
    {
        SysTime.setSystemTime(timeSet);
    }

    /**
     * set NTP time enabled/disabled
     * @param enabled set true to enable
     */
    public static void setNtpTime(boolean enabled)
    {
        SysTime.setSystemNtpTime(enabled);
    }

    /**
     * Restart time date synchronization daemon
     */
    public static void restartTimeSynch()
    {
        m_sysUtils.restartTimeDateSynch();
    }

    /**
     * set system time as unixtimestamp milliseconds
     * @param timeSet the time to set, in unix timestamp millis
     */
    private static void setSystemTime(long timeSet)
    {
        m_sysUtils.setSystemDateTime(timeSet);
    }

    /**
     * enable or disable ntp
     */
    private static void setSystemNtpTime(boolean enable)
    {
        if (enable)
            m_sysUtils.setNtpSyncOn();
        else
            m_sysUtils.setNtpSyncOff();
    }

    /**
     * get calendar object
     */
    public static Calendar getCalendar()
    {
       // An unknown timezone id makes TimeZone.getTimeZone fall back to GMT without any error.
       Calendar cal = new GregorianCalendar();
       cal.setTimeZone(TimeZone.getTimeZone(SysTime.getTimezone()));
       cal.setTimeInMillis( now() );

       return cal;
    }

    /**
     * get calendar object to a specific time
     * @param time the time
     */
    public static Calendar getCalendar(long time)
    {
       Calendar cal = new GregorianCalendar();
       cal.setTimeZone(TimeZone.getTimeZone(SysTime.getTimezone()));
       cal.setTimeInMillis( time );

       return cal;
    }

    /**
     * return current time in milliseconds
     */
    public static long now()
    {
        return System.currentTimeMillis();
    }

    /**
     * get string timestamp
     * @param time the UNIX timestamp with milliseconds
     */
    public static String getTimeStamp(long time)
    {
        return getTimeStamp( getCalendar(time) );
    }

    /**
     * get string timestamp in the web form, where is needed
     */
    public static String getTimeStampWeb()
    {
        Date date =  SysTime.getCalendar().getTime();
        if ( GeneralConfiguration.get().getLocalization().getLanguage().equals("it") )
        {
            return getTimeStamp(date, "dd/MM/yyyy HH:mm");
        } else
        {
            return getTimeStamp(date, "yyyy/MM/dd HH:mm");
        }
    }

    /**
     * get string timestamp for logger
     */
    public static String getTimeStampLogger()
    {
        Date date =  SysTime.getCalendar().getTime();
        return getTimeStamp(date, "dd/MM/yyyy HH.mm.ss.SSS");
    }

    /**
     * get string timestamp to be used as filename
     */
    public static String getTimeStampFilename()
    {
        Date date =  SysTime.getCalendar().getTime();
        return getTimeStamp(date, "yyyy_MM_dd_HH_mm_ss");
    }

    /**
     * get time in the database ready format
     */
    public static String getTimeStampDb()
    {
        Date date = SysTime.getCalendar().getTime();
        return getTimeStamp(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * get time string for time update
     *
     * "dd MMM yyyy HH:mm:ss"
     */

    public static String getTimeStampForTimeUpdate(long unixSystemTime)
    {
        String pattern = "dd MMM yyyy HH:mm:ss";
        // The calendar's own zone plays no part; only the formatter's zone affects the output.
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis( unixSystemTime );
        // MMM uses the default locale, so month names depend on the JVM locale.
        SimpleDateFormat sdf = new SimpleDateFormat( pattern );
        sdf.setTimeZone(TimeZone.getTimeZone(SysTime.getTimezone()));
        return sdf.format( c.getTime() );
    }

    /**
     * get string timestamp
     */
    public static String getTimeStamp()
    {
        return getTimeStamp(SysTime.getCalendar());
    }

    /**
     * get string timestamp
     * @param cal the calendar object
     */
    public static String getTimeStamp(Calendar cal)
    {
        return getTimeStamp( cal.getTime(), "yyyy/MM/dd HH:mm:ss" );
    }

    /**
     * get string timestamp
     * @param d the date object
     */
    public static String getTimeStamp(Date d)
    {
        return getTimeStamp(d, "yyyy/MM/dd HH:mm:ss");
    }

    /**
     * get db timestamp
     * @param d the date object
     */
    public static String getTimeStampDb(Date d)
    {
        return getTimeStamp(d, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * get JavaScript timestamp
     * @param cal the calendar object
     */
    public static String getTimeStampJs(Calendar cal)
    {
        return getTimeStamp( cal.getTime(), "yyyy-MM-dd'T'HH:mm" );
    }

    /**
     * get JavaScript timestamp from LocalDateTime with no timezone
     * @param date the date object with not timezone
     */
    public static String getTimeStampNoTZ(LocalDateTime date)
    {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
        return date.format(dtf);
    }

    /**
     * get JavaScript timestamp with seconds
     * @param cal the calendar object
     */
    public static String getTimeStampJsWithSeconds(Calendar cal)
    {
        return getTimeStamp( cal.getTime(), "yyyy-MM-dd'T'HH:mm:ss" );
    }

    /**
     * get calendar object from Javascript timestamp
     * @param stringTime the string containing time
     */
    public static Calendar getTimeFromJs(String stringTime) throws ParseException
    {
        // The parse below replaces the time, so only the zone set by getCalendar remains.
        Calendar cal = getCalendar();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone(SysTime.getTimezone()));
        // Throws ParseException if the text does not match the "yyyy-MM-dd'T'HH:mm" pattern.
        cal.setTime(formatter.parse(stringTime));

        return cal;
    }

    /**
     * get date from format "yyyy-MM-dd'T'HH:mm"
     * @param str_date the date in the form of a string
     */
    public static Calendar getDateTimeFromString(String str_date)
    {
        try
        {
            // Parsed in the configured zone, as getTimeFromJs does; bad input returns null.
            return getTimeFromJs(str_date);
        } catch (Exception e)
        {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * get string timestamp, optional parameter for format
     * @param d the date object
     * @param pattern the format of the timestamp
     */
    public static String getTimeStamp(Date d, String pattern)
    {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone(SysTime.getTimezone()));
        return sdf.format( d );
    }

    /**
     * Print timestamp
     */
    public static void printTime()
    {
        System.out.println( SysTime.getTimeStamp() );
    }
}
