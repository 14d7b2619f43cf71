package eu.evverix.remotecontrol.ehc602.util;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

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
        // The user is single-quoted, so the bash -c command line passes it as a single literal
        // argument; the password is read by openssl from standard input.
        String command = "sudo usermod --password $(openssl passwd -6 -stdin) " + shellQuote(user);
        Logger.log("Change password of user: " + user);
        execCommand(command, password);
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
     * @param input the text written to standard input
     */
    private void execCommand(String command, String input) throws IOException, InterruptedException
    {
        ProcessBuilder builder = new ProcessBuilder("bash", "-c", command);
        // stderr is merged into stdout so one reader drains everything and the child cannot block
        // on a full pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        try (OutputStream inputStream = process.getOutputStream()) {
            inputStream.write((input + "\n").getBytes(StandardCharsets.UTF_8));
        }
        InputStream outputInputStream = process.getInputStream();
        BufferedReader outputBuffer = new BufferedReader(new InputStreamReader(outputInputStream));
        String line = null;
        // Reads until output ends, then fails if the command exited with a non-zero code.
        while ((line = outputBuffer.readLine()) != null) {
            Logger.log(line);
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("Command failed with exit code " + exitCode);
        }
    }
}
