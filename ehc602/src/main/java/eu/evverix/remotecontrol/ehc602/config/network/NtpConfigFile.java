/*
 * Rewrites the NTP= line inside the [Time] section of the timesyncd configuration. The file is
 * read line by line into a buffer, the matching line is replaced or commented out, and the buffer
 * is written back only when something changed. A null server list comments out an active NTP=
 * line, and a non-null list replaces it or activates a commented #NTP= line.
 */
package eu.evverix.remotecontrol.ehc602.config.network;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * NTP configuration file parser and manager
 */
public class NtpConfigFile {

    public final static String NTP_CONFIG_FILENAME = "/etc/systemd/timesyncd.conf";

    public final static String NTP_TIME_SECTION = "[Time]";

    public final static String NTP_KEY = "NTP=";

    public final static String NTP_KEY_DISABLED = "#NTP=";

    /**
     * Servers are joined with a trailing space after each, e.g. {"a","b"} gives "NTP=a b ".
     */
    public static void generateFile(String[] servers) {

        StringBuffer fileContent = new StringBuffer();

        String line;
        boolean dirtyBit = false;

        boolean section = false;
        try {
            BufferedReader br = new BufferedReader(new FileReader(NTP_CONFIG_FILENAME));
            try {
                while ((line = br.readLine()) != null) {
                    // The section flag turns on at [Time] and off at the next line that starts
                    // with "[", so only keys inside [Time] are changed.
                    if (line.startsWith(NTP_TIME_SECTION)) {
                        section = true;
                    } else if (
                            line.startsWith("[")) {
                        section = false;
                    } else if (section) {
                        if (line.startsWith(NTP_KEY)) {
                            // apply NTP settings
                            if (servers != null) {
                                line = NTP_KEY;
                                for (int i = 0; i < servers.length; ++i) {
                                    line += servers[i] + " ";
                                }
                            } else {
                                line = NTP_KEY_DISABLED;
                            }
                            dirtyBit = true;
                        } else if (line.startsWith(NTP_KEY_DISABLED)) {
                            // write new NTP settings
                            if (servers != null) {
                                line = NTP_KEY;
                                for (int i = 0; i < servers.length; ++i) {
                                    line += servers[i] + " ";
                                }
                                dirtyBit = true;
                            }
                        }
                    }
                    // Every line is copied, changed or not, so the rest of the file is preserved.
                    fileContent.append(line + "\n");
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            Logger.logException(e);
        }

        // An unchanged file is never rewritten.
        if (dirtyBit) {
            File file = new File(NTP_CONFIG_FILENAME);
            try (FileWriter fw = new FileWriter(file.getAbsoluteFile());
                 BufferedWriter bw = new BufferedWriter(fw)) {

                bw.write(fileContent.toString());

            } catch (IOException e) {
                Logger.logException(e);
            }
        }
    }
}
