package eu.evverix.remotecontrol.ehc602.alarms;

import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Appends one CSV line per alarm to a file relative to the working directory; the file is opened
 * and closed on every write.
 */
public class AlarmLog {

    private static final String FILENAME = "log/alarms.log";

    public static void write(Alarm alarm) {
        FileWriter fileWriter = null;
        PrintWriter printWriter = null;
        try {
            // Create the file if not exists or open the file to append contents
            fileWriter = new FileWriter(FILENAME, true);
            printWriter = new PrintWriter(fileWriter);

            // Write to log file
            printWriter.printf("%s,%s,%s,\"%s\"", SysTime.getTimeStampLogger(), alarm.getDevice(), alarm.getCode(), alarm.getDescription());
            printWriter.println();
        }
        catch (IOException e) {
            // Write to application log
            Logger.logException(e);
        }
        finally {
            // Close writers to flush and release the file
            if (printWriter != null) {
                // Closing the PrintWriter also closes the FileWriter it wraps, so the second close
                // below is a harmless repeat.
                printWriter.close();
            }
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                }
                catch (IOException e) {
                }
            }

        }
    }
}
