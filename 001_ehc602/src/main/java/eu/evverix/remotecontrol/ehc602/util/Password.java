package eu.evverix.remotecontrol.ehc602.util;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Password utility class
 */
public class Password
{
    /**
     * Change password
     * @param user the name of the user
     * @param password the password
     */
    public void change(String user, String password) throws IOException, InterruptedException
    {
        // Both values are single-quoted, so the bash -c command line passes each one as a single
        // literal argument.
        String command = "sudo usermod --password $(openssl passwd -6 " + shellQuote(password) + ") " + shellQuote(user);
        Logger.log("Change password of user: " + user);
        execCommand(command);
    }

    /**
     * Quote a value as a single shell argument
     * @param value the value to quote
     */
    private static String shellQuote(String value)
    {
        // Single quotes are closed, escaped, and reopened: it's becomes 'it'\''s'. A null value
        // becomes the text "null".
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Execute a system command, throwing any exception
     * @param command the command
     */
    private void execCommand(String command) throws IOException, InterruptedException
    {
        ProcessBuilder builder = new ProcessBuilder("bash", "-c", command);
        // stderr is merged into stdout so one reader drains everything and the child cannot block
        // on a full pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        InputStream outputInputStream = process.getInputStream();
        BufferedReader outputBuffer = new BufferedReader(new InputStreamReader(outputInputStream));
        String line = null;
        // Returns once output ends; the exit code is never checked, so a failed change is only
        // visible in the log.
        while ((line = outputBuffer.readLine()) != null) {
            Logger.log(line);
        }
    }
}
