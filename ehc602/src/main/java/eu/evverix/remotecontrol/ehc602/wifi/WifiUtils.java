/*
 * Reads and rewrites the access point's SSID and WPA passphrase in the hostapd configuration file
 * by matching lines that begin with a key prefix. Reads scan the file line by line and return the
 * trimmed text after the first matching line. Writes rebuild the whole file in memory with
 * matching lines replaced, then overwrite it. I/O errors are logged, and then getters return null
 * and setters return false.
 */
package eu.evverix.remotecontrol.ehc602.wifi;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Hold usefull Wifi operations.
 *
 */
public class WifiUtils {

    private static final String HOSTAPD_FILE = "/etc/hostapd/hostapd.conf";
    /**
     * The trailing '=' makes a line such as "ssid2=x" not count as a match.
     */
    private static final String SSID_KEY = "ssid=";
    private static final String PASSWD_KEY = "wpa_passphrase=";

    /**
     * Change AP SSID
     *
     * @param ssid new SSID
     * @return true if SSID was successfully changed, false otherwise
     */
    public static boolean changeSSID(String ssid) {
        return changeOption(SSID_KEY, ssid);
    }

    /**
     * Get current AP password
     *
     * @return AP password
     */
    public static String getPassword() {
        return getOption(PASSWD_KEY);
    }

    /**
     * Change AP password
     *
     * @param password new password
     * @return true if password was successfully changed, false otherwise
     */
    public static boolean changePassword(String password) {
        return changeOption(PASSWD_KEY, password);
    }

    /**
     * Get current AP SSID.
     *
     * @return AP SSID, or null if it could not be read
     */
    public static String getSSID() {
        // Stays null when the file cannot be read or no line starts with the key.
        String ssid = null;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(HOSTAPD_FILE))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.startsWith(SSID_KEY)) {
                    ssid = getValue(line, SSID_KEY);

                    Logger.log("Actual SSID = " + ssid);
                    break;
                }
            }
        } catch (IOException e) {
            Logger.logException(e);
        }

        return ssid;
    }

    private static boolean changeOption(String key, String option) {
        // A value with a line break would add extra lines to the config file, so it is refused
        // before the file is touched.
        if (option != null && (option.indexOf('\n') >= 0 || option.indexOf('\r') >= 0)) {
            Logger.log("Value for " + key + " must not contain line breaks");
            return false;
        }

        StringBuffer buffer = new StringBuffer();

        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(HOSTAPD_FILE))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Every line with this prefix is replaced, not only the first; if none match, the
                // file is rewritten unchanged and true is still returned.
                if (line.startsWith(key)) {
                    buffer.append(key + option + "\n");
                } else {
                    buffer.append(line + "\n");
                }
            }
        } catch (IOException e) {
            Logger.logException(e);
            return false;
        }

        // An empty file gives an empty buffer, so nothing is written and the method returns true.
        if (buffer.length() > 0) {
            File file = new File(HOSTAPD_FILE);
            try (FileWriter fileWriter = new FileWriter(file.getAbsoluteFile())) {
                try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                    // Each line is written back ending in "\n", whatever line endings the file had
                    // before.
                    bufferedWriter.write(buffer.toString());
                }
            } catch (IOException e) {
                Logger.logException(e);
                return false;
            }
        }
        return true;
    }

    private static String getOption(String key) {
        String option = null;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(HOSTAPD_FILE))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.startsWith(key)) {
                    option = getValue(line, key);
                    break;
                }
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
        return option;
    }

    private static String getValue(String line, String key) {
        int length = key.length();
        // For "ssid= Home " and key "ssid=", indexOf gives 0, plus length 5 gives 5, and trimming
        // " Home " gives "Home".
        return line.substring(line.indexOf(key) + length).trim();
    }
}
