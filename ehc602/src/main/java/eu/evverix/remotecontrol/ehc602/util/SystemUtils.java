/*
 * Runs Linux commands and scripts as child processes and drives device-level operations: agent
 * scripts, software restart, reboot, shutdown, factory reset, and clock, NTP and timezone
 * settings. Many public operations start a background thread, often after a delay, so the caller
 * returns before the work happens. Reboot and shutdown paths share one sequence: stop the
 * container (only when Product.hasBems() is true), run cleanUpApp to stop services and release
 * GPIO, then issue a sudo command. Command runners go through bash -c with stderr merged into
 * stdout and log each output line.
 */
package eu.evverix.remotecontrol.ehc602.util;

import eu.evverix.remotecontrol.ehc602.Product;
import eu.evverix.remotecontrol.ehc602.bems.BemsUtils;
import eu.evverix.remotecontrol.ehc602.comm.LedsManagerThread;
import eu.evverix.remotecontrol.ehc602.comm.Services;
import eu.evverix.remotecontrol.ehc602.config.helpers.CommissioningConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.config.network.NetworkConfigFile;
import eu.evverix.remotecontrol.ehc602.datalogger.DataloggerThread;
import eu.evverix.remotecontrol.ehc602.hal.Button;
import eu.evverix.remotecontrol.ehc602.hal.HardwareRevision;
import eu.evverix.remotecontrol.ehc602.hal.Leds;
import eu.evverix.remotecontrol.ehc602.hal.Uarts;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

// Run linux commands, date/time and system reset/restart/shutdown

public class SystemUtils {
    /**
     * Name of the archive in the restore directory that restoreDockerFolders hands to
     * BemsUtils.restoreFolders; it is public, so it can be read outside this class.
     */
    public final static String RESTORE_FILE = "dockervolumes.zip";

    /**
     * The leading ./ resolves the script inside the application directory, which restartSoftware
     * sets as the working directory.
     */
    private final static String YHC_STARTUP_SCRIPT = "./start-yhc.sh";

    /**
     * Returns at once; the start script named by SystemPropertiesHelper runs in this agent's
     * directory after timeout milliseconds.
     */
    public void startAgent(int agentId, int timeout) {
        runAgentScript(agentId, SystemPropertiesHelper.getAgentStartScript(), timeout);
    }

    /**
     * Same path as startAgent, but with the agent restart script.
     */
    public void restartAgent(int agentId, int timeout) {
        runAgentScript(agentId, SystemPropertiesHelper.getAgentRestartScript(), timeout);
    }

    /**
     * Same path as startAgent, but with the agent kill script.
     */
    public void killAgent(int agentId, int timeout) {
        runAgentScript(agentId, SystemPropertiesHelper.getAgentKillScript(), timeout);
    }

    /**
     * On a new thread: sleeps timeout ms, then runs "./" + script with the agent's directory as
     * working directory and echoes its output to System.out. An interrupted sleep still goes on to
     * run the script. An IOException is only printed, so the caller is never told the script
     * failed.
     */
    private void runAgentScript(int agentId, String script, int timeout) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                List<String> commands = new LinkedList<String>();
                commands.add("./" + script);

                ProcessBuilder pb = new ProcessBuilder(commands);
                pb.directory(new File(SystemPropertiesHelper.getAgentDir(agentId)));

                try {
                    // Merging stderr into stdout leaves one stream to drain, so the child cannot
                    // stall on an unread error pipe.
                    pb.redirectErrorStream(true);

                    Process process = pb.start();

                    InputStream in = process.getInputStream();
                    try {
                        int c;
                        // Reading until -1 blocks until the script closes its output; the exit
                        // code is not collected.
                        while ((c = in.read()) != -1) {
                            System.out.print((char) c);
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Runs "<agent 1 dir>/maintask1 --version" through bash and returns the first line of merged
     * output, or "---" if the process printed nothing. For example, an agent dir of /opt/a1 gives
     * the command "/opt/a1/maintask1 --version".
     */
    public static String readAgentVersion() throws IOException, InterruptedException {
        // Only agent 1 is queried; the id is both the directory lookup key and the suffix of the
        // executable name.
        int agentId = 1;
        String agentPath = SystemPropertiesHelper.getAgentDir(agentId);
        String commandToExecute = agentPath + "/maintask" + agentId + " --version";
        String result;

        Logger.log(commandToExecute);

        ProcessBuilder pb = new ProcessBuilder("bash", "-c", commandToExecute);
        pb.redirectErrorStream(true);

        Process process = pb.start();

        InputStream in = process.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;

        // Only the first line is read, so whatever the program prints after its first line has no
        // effect on the result.
        if((line = reader.readLine()) != null) {
            Logger.log(line);
            result = line;
        } else {
            result = "---";
        }

        return result;
    }

    /**
     * Like runAgentScript, but the working directory is the application directory and script is
     * used unchanged as the single program argument with no shell, so it cannot carry arguments of
     * its own.
     */
    public static void runScript(int timeout, String script) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                List<String> commands = new LinkedList<String>();
                commands.add(script);

                ProcessBuilder pb = new ProcessBuilder(commands);
                pb.directory(new File(SystemPropertiesHelper.getApplicationDir()));

                try {
                    pb.redirectErrorStream(true);

                    Process process = pb.start();

                    InputStream in = process.getInputStream();
                    try {
                        int c;
                        while ((c = in.read()) != -1) {
                            System.out.print((char) c);
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * After timeout ms, starts YHC_STARTUP_SCRIPT from the application directory and then exits
     * the JVM with status 0 as soon as the start succeeds. If the start throws, the exception is
     * printed and the JVM keeps running.
     */
    public static void restartSoftware(int timeout) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                List<String> commands = new LinkedList<String>();
                commands.add(YHC_STARTUP_SCRIPT);

                ProcessBuilder pb = new ProcessBuilder(commands);
                pb.directory(new File(SystemPropertiesHelper.getApplicationDir()));

                try {
                    pb.redirectErrorStream(true);

                    Process process = pb.start();

                    System.exit(0);

                    InputStream in = process.getInputStream();
                    try {
                        int c;
                        while ((c = in.read()) != -1) {
                            System.out.print((char) c);
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * With async true, doReboot runs on a new thread and the caller returns at once. With false,
     * the caller blocks through container stop, cleanup and cleanUpApp's one-second pause before
     * the reboot command is issued.
     */
    public static void rebootSystem(boolean async) {
        Logger.log("rebootSystem");

        if(async) {
            new Thread() {
                public void run() {
                    doReboot();
                }
            }.start();
        } else {
            doReboot();
        }
    }

    /**
     * Stops the container and releases resources without rebooting. Only stopContainer can throw
     * here, so cleanup is skipped when the stop fails.
     */
    public void stopForSwUpdate() {
        try {
            stopContainer();
            cleanUpApp();
        } catch (IOException e) {
            Logger.log("Exception stopping CosterWeb", 3);
            Logger.logException(e);
        }
    }

    // Reboot system
    public static void reboot() {
        // Issues the reboot directly, with no container stop or cleanup, unlike doReboot; exec
        // returns once the command has started.
        Logger.log("System rebooting...");
        try {
            Runtime.getRuntime().exec("sudo reboot");
        } catch (IOException e) {
            Logger.log("Exception on reboot", 3);
            Logger.logException(e);
        }
    }

    // Restart network
    public static void restartNetwork() {
        Logger.log("Restarting network...");
        try {
            // Logged as soon as the command is launched, because exec does not wait for it to
            // finish.
            Runtime.getRuntime().exec("sudo /etc/init.d/networking restart");
            Logger.log("Network restarted!");
        } catch (IOException e) {
            Logger.log("Restart network exception", 3);
            Logger.logException(e);
        }
    }

    // Reset user configuration to fabric defaults
    public static void resetConfigurationToFabricSettings() throws IOException{
        // Order: stop and remove the container, clean up, wipe the site and upload config
        // directories, restore network defaults, reset WiFi, restore container folders, reboot. A
        // container or cleanup failure is logged and the reset goes on. An exception that escapes
        // the configuration steps reaches the caller before the reboot is issued.
        Logger.log("Reset device to fabric settings");

        // Stop the CosterWeb application and reboot
        try {
            // Removes as well as stops the container, unlike the reboot and shutdown paths.
            stopAndRemoveContainer();

            // Clean up application
            Logger.log("Cleanup applications");
            cleanUpApp();
            } catch (IOException e) {
            Logger.log("Exception stopping application");
            Logger.logException(e);
        }

        // Reset site, upload, network and WiFi configuration
        deletePropertiesContent(new File(SystemPropertiesHelper.getSiteConfigDir()));
        deletePropertiesContent(new File(SystemPropertiesHelper.getUploadConfigDir()));
        // Network defaults are taken from the same restore directory that holds RESTORE_FILE.
        NetworkConfigFile.get().restoreDefault(SystemPropertiesHelper.getRestoreDir());
        CommissioningConfigurationHelper.ResetWiFiToFabricDefault();

        // restore docker folders (gateway with BMS only)
        restoreDockerFolders();

        // reboot
        try {
            Logger.log("System rebooting...");
            Runtime.getRuntime().exec("sudo reboot");
        }
        catch (IOException e) {
            Logger.log("Exception rebooting system");
            Logger.logException(e);
        }
    }

    /**
     * Does nothing unless Product.hasBems() is true. An IOException is logged and swallowed, so
     * the factory reset still reaches its reboot.
     */
    private static void restoreDockerFolders(){
        if(Product.hasBems()) {
            try {
                String file = SystemPropertiesHelper.getRestoreDir() + '/' + RESTORE_FILE;
                new BemsUtils().restoreFolders(file);
                Logger.log("Restored WebGarage folders from: " + file);
            } catch(IOException e) {
                Logger.logException(e);
            }
        }
    }

    // Delete all files from the given directory
    private static void deletePropertiesContent(File dir) throws IOException {
        // Deletes the entries directly inside dir, one level deep. File.delete returns false for a
        // non-empty subdirectory; that is logged at level 3 and the remaining entries are still
        // processed.
        String[] files = dir.list();

        Logger.log("Processing directory: " + dir.toString());

        // Iterate over all the files in the directory
        for (int i = 0; i < files.length; i++){
            if ( new File(dir, files[i]).delete() ) {
                Logger.log("File " + files[i] + " deleted!");
            } else {
                Logger.log("Error deleting file " + files[i], 3);
            }
        }
    }

    /**
     * If stopContainer throws, cleanUpApp is skipped, but the reboot below is still attempted
     * because it sits in its own try block.
     */
    private static void doReboot() {
        Logger.log("reboot");

        // Stop the CosterWeb application and reboot
        try {
            stopContainer();

            // Clean up application
            Logger.log("Cleanup applications");
            cleanUpApp();

            Logger.log("System rebooting...");
            } catch (IOException e) {
            Logger.log("Exception stopping application");
            Logger.logException(e);
        }

        // Reboot operating system
        try {
            Runtime.getRuntime().exec("sudo reboot");
        }
        catch (IOException e) {
            Logger.log("Exception rebooting system");
            Logger.logException(e);
        }
    }

    /**
     * Runs on a new thread. Unlike doReboot, an IOException from stopping the container skips both
     * cleanup and the OS shutdown.
     */
    public void shutdown() {
        new Thread() {
            public void run() {
                try {
                    stopContainer();

                    // Clean up application
                    cleanUpApp();
                    Logger.log("System shutting down...");
                    // Shut-down the operating system
                    systemShutdown();
                } catch (IOException e) {
                    Logger.log("Exception shutting down system");
                    Logger.logException(e);
                }
            }
        }.start();
    }

    // system shutdown
    public static void systemShutdown(){
        try {
            // Halts at once, with no container stop or cleanup; an exec failure is only logged.
            Runtime.getRuntime().exec("sudo shutdown -h now");
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * A no-op unless Product.hasBems() is true. An InterruptedException is logged here, but an
     * IOException propagates, so each caller decides whether its later steps still run.
     */
    private static void stopContainer() throws IOException {
        if(Product.hasBems()){
            BemsUtils utils = new BemsUtils();
            try{
                utils.stopContainer();
                Logger.log("Container stopped!");
            }catch(InterruptedException e){
                Logger.log("Error stopping CosterWeb image!", 3);
                Logger.logException(e);
            }
        }
    }

    /**
     * removeContainer runs only after stopContainer returns normally.
     */
    private static void stopAndRemoveContainer() throws IOException {
        if(Product.hasBems()){
            BemsUtils utils = new BemsUtils();
            try{
                utils.stopContainer();
                Logger.log("Container stopped!");
                utils.removeContainer();
                Logger.log("Container removed!");
            }catch(InterruptedException e){
                Logger.log("Error stopping and removing container!", 3);
                Logger.logException(e);
            }
        }
    }

    // Clean up resources
    public static void cleanUpApp() {
        // Stops the services (Services.get may return null), the datalogger and the LED manager,
        // pauses one second, then releases the hardware-revision, LED, UART and button GPIO. LEDs
        // and UARTs get up to three attempts, the other two get one. Failures are only logged, so
        // this method never throws.
        Logger.log("Clean up app resources");

        Services services = Services.get();
        if (services != null){
            services.stopService();
        }

        DataloggerThread.stop();
        LedsManagerThread.stopService();

        sleepMs(1000);

        releaseHwVersionGpio();
        releaseLedsGpio();
        releaseUartsGpio();
        releaseButtonGpio();
    }

    /**
     * Sets the clock with date -s, then copies system time to the hardware clock, and does not
     * reboot. Returns hwclock's exit code (0 on success), or -1 if any exception occurs; date's
     * own status is not checked.
     */
    public int setSystemDateTimeForTest(long time) {
        int rc = -1;

        try {
            String timestamp = SysTime.getTimeStampForTimeUpdate(time);
            // Double quotes keep a timestamp containing spaces as one argument to date.
            String command = "sudo date -s \"" + timestamp + "\"";

            Logger.log("Set system date time, command = [" + command + "]");

            execCommand(command);

            command = "sudo hwclock -w";

            Logger.log("Sync HW clock = [" + command + "]");

            rc = execCommandWithExitCode(command);

        } catch (Exception e) {
            Logger.log("Exception setting system date/time", 3);
            Logger.logException(e);
        }

        return rc;
    }


    /**
     * Same two commands as setSystemDateTimeForTest, but queued through launchCommandsAndRestart:
     * it returns at once, and the commands run after the app is shut down, followed by a reboot.
     */
    public void setSystemDateTime(long time) {
        String[] cmds = new String[2];
        String timestamp = SysTime.getTimeStampForTimeUpdate(time);

        cmds[0] = "sudo date -s \"" + timestamp + "\"";
        cmds[1] = "sudo hwclock -w";

        launchCommandsAndRestart(cmds);
    }

    /**
     * Enabling NTP goes through the full stop, command and reboot sequence, whereas setNtpSyncOff
     * runs at once with no restart.
     */
    public void setNtpSyncOn() {
        String[] cmds = new String[1];

        cmds[0] = "sudo timedatectl set-ntp 1";

        launchCommandsAndRestart(cmds);
    }

    /**
     * Runs synchronously on the caller's thread; the command's exit status is ignored and
     * exceptions are only logged.
     */
    public void setNtpSyncOff() {
        try {
            String command = "sudo timedatectl set-ntp 0";

            Logger.log("Stop NTP synchronization, command = [" + command + "]");

            execCommand(command);
        } catch (Exception e) {
            Logger.log("Exception enabling NTP synchronization", 3);
            Logger.logException(e);
        }
    }

    /**
     * Returns true if any output line contains both "NTP synchronized" and "yes". For example,
     * "NTP synchronized: yes" gives true and "NTP synchronized: no" gives false. Any exception
     * gives false.
     */
    public boolean isNtpSynchronized() {
        boolean rc = false;

        try {
            String command = "timedatectl status";

            Logger.log("Get NTP synchronization status = [" + command + "]");

            ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
            pb.redirectErrorStream(true);

            Process process = pb.start();

            InputStream in = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = null;

            // Every line is read, and rc is never reset once set, so one matching line anywhere
            // decides the result.
            while ((line = reader.readLine()) != null) {
                Logger.log(line);

                if (line.indexOf("NTP synchronized") >= 0 && line.indexOf("yes") >= 0) {
                    rc = true;
                }
            }
        } catch (Exception e) {
            Logger.log("Exception getting NTP synchronization status", 3);
            Logger.logException(e);
        }

        return rc;
    }

    /**
     * On a new thread: 1 s pause, container stop (any failure is logged and ignored), cleanup,
     * then each command in order via execCommand, a 2 s pause, and a reboot. An exception from any
     * command skips the remaining commands and the reboot. The caller returns immediately.
     */
    private void launchCommandsAndRestart(String[] cmds) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000);
                    stopContainer();
                } catch (Exception e) {
                    Logger.log("Exception stopping cweb", 3);
                    Logger.logException(e);
                }

                cleanUpApp();

                try {
                    // Launch commands.

                    for (String cmd : cmds) {
                        Logger.log("Execute command = [" + cmd + "]");

                        execCommand(cmd);
                    }

                    // Reboot the system
                    Thread.sleep(2000);
                    Logger.log("System rebooting...");
                    Runtime.getRuntime().exec("sudo reboot");
                } catch (Exception e) {
                    Logger.log("Exception launching commands", 3);
                    Logger.logException(e);
                }
            }
        }.start();
    }

    /**
     * Restarting the time-sync service also stops the application and reboots the device.
     */
    public void restartTimeDateSynch() {
        String[] cmds = new String[1];
        cmds[0] = "sudo systemctl restart systemd-timesyncd.service";
        launchCommandsAndRestart(cmds);
    }

    /**
     * True means only that the command ran to the end of its output without a Java exception;
     * timedatectl's exit status is not examined.
     */
    public boolean setTimezone(String timezone) {
        boolean retVal = false;
        try {
            // Single-quote the argument so the shell treats it as plain text
            final String command = "sudo timedatectl set-timezone '"
                    + String.valueOf(timezone).replace("'", "'\\''") + "'";

            Logger.log("Set timezone, command = [" + command + "]");

            execCommand(command);

            retVal = true;
        } catch (Exception e) {
            Logger.log("Set time zone failed", 3);
            Logger.logException(e);
        }

        return retVal;
    }

    /**
     * Public entry point; logs the command and each output line.
     */
    public static List<String> execSystemCommand(String command) throws IOException, InterruptedException {
        return execCommand(command);
    }

    public static List<String> execSystemCommand(String command, boolean hideLog) throws IOException, InterruptedException {
        return execCommand(command, true);
    }

    private static List<String> execCommand(String command) throws IOException, InterruptedException {
        return execCommand(command, false);
    }

    /**
     * A null command returns null and starts no process. Otherwise it returns every merged output
     * line in order, or an empty list if there is none. It returns when the output stream closes
     * and does not wait for the exit status.
     */
    private static List<String> execCommand(String command, boolean hideLog) throws IOException, InterruptedException {
        List<String> out = null;

        if (command == null) {
            return out;
        }

        out = new ArrayList();

        if (!hideLog) {
            Logger.log(command);
        }

        // bash -c is needed because callers pass whole command lines containing quotes, such as
        // the date and timezone commands.
        ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
        pb.redirectErrorStream(true);

        Process process = pb.start();

        InputStream in = process.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;

        while ((line = reader.readLine()) != null) {
            if (!hideLog) {
                Logger.log(line);
            }

            out.add(line);
        }

        return out;
    }

    // Exec command, log its output and return the command exit code.
    public static int execCommandWithExitCode(String command) throws IOException, InterruptedException {
        int retVal = 0;

        Logger.log(command);

        ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
        pb.redirectErrorStream(true);

        Process process = pb.start();

        InputStream in = process.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;

        while ((line = reader.readLine()) != null) {
            Logger.log(line);
        }

        // Check exit code.
        retVal = process.waitFor();

        return retVal;
    }

    /**
     * One attempt only; on failure it logs, pauses 250 ms and returns.
     */
    private static void releaseHwVersionGpio(){
        try{
            HardwareRevision.get().clear();
            Logger.log("HW version GPIO unexported.");
        } catch (IOException e) {
            Logger.logException(e);
            sleepMs(250);
        }
    }

    /**
     * Up to three attempts, 250 ms apart, returning on the first success. For example, fail, fail,
     * succeed logs two exceptions and waits about 500 ms.
     */
    private static void releaseLedsGpio(){
        int retries = 3;
        while(retries > 0){
            try{
                Leds.get().clear();
                Logger.log("Leds GPIO unexported.");
                return;
            } catch (IOException e) {
                Logger.logException(e);
                sleepMs(250);
            }
            retries--;
        }
    }

    /**
     * Same retry scheme as releaseLedsGpio, applied to the static Uarts.clear.
     */
    private static void releaseUartsGpio(){
        int retries = 3;
        while(retries > 0){
            try{
                Uarts.clear();
                Logger.log("Uarts GPIO unexported.");
                return;
            } catch (IOException e) {
                Logger.logException(e);
                sleepMs(250);
            }
            retries--;
        }
    }

    /**
     * One attempt only, like releaseHwVersionGpio.
     */
    private static void releaseButtonGpio(){
        try{
            Button.get().clear();
            Logger.log("Button GPIO unexported.");
        } catch (IOException e) {
            Logger.logException(e);
            sleepMs(250);
        }
    }

    /**
     * An interruption ends the pause early and is discarded.
     */
    private static void sleepMs(long ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // no-op
        }
    }

}
