package eu.evverix.remotecontrol.ehc602;

import eu.evverix.remotecontrol.ehc602.alarms.AlarmsManagerThread;
import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.BacnetTransparentService;
import eu.evverix.remotecontrol.ehc602.comm.LedsManagerThread;
import eu.evverix.remotecontrol.ehc602.comm.Services;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;
import eu.evverix.remotecontrol.ehc602.comm.serial.SerialConnection;
import eu.evverix.remotecontrol.ehc602.config.helpers.BusConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.LocalizationConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.LoggerConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.NetworkConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.ProfileHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.ProgramArgumentsHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.config.network.CustomMAC;
import eu.evverix.remotecontrol.ehc602.config.network.HostName;
import eu.evverix.remotecontrol.ehc602.config.network.InternetCheckerThread;
import eu.evverix.remotecontrol.ehc602.config.network.NetworkConfigFile;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.config.storage.json.VersionChecker;
import eu.evverix.remotecontrol.ehc602.datalogger.DataloggerThread;
import eu.evverix.remotecontrol.ehc602.hal.BoardInfo;
import eu.evverix.remotecontrol.ehc602.hal.HardwareRevision;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.test.TestExecutorThread;
import eu.evverix.remotecontrol.ehc602.util.CheckBacnetLogsThread;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;
import eu.evverix.remotecontrol.ehc602.util.update.SoftwareUpdateThread;
import eu.evverix.remotecontrol.ehc602.web.ApiServer;
import eu.evverix.remotecontrol.ehc602.wifi.WifiManagerThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalTime;

/**
 * COSTER EHC 602 main application class
 */
public class Ehc602 {

    /**
     * Class constructor
     */
    public Ehc602() {

        // Prepare the shutdown hook to run a cleanup
        Runtime.getRuntime().addShutdownHook(new ShutdownThread());

        // Check configuration file version
        VersionChecker.checkConfigurationFileVersion();

        // Init messages
        Messages.init(Messages.getLocaleFromLocalizationString(GeneralConfiguration.get().getLocalization().getLanguage()));

        // Init logger
        LoggerConfigurationHelper.init();

        // Print to the logs the current version
        printLogo();

        // The test port is obtained before the LEDs are set, so its name can be logged while
        // waiting and it can be cast to SerialConnection below when no TCP test port is given.
        Connection testPort = BusConfigurationHelper.getTestPort();

        // Signal the "waiting for test" state
        signalWaiting();

        // Start listening for test mode
        checkTestMode(testPort);
        
        // Reached whether the test ran, timed out or failed with an exception, because
        // checkTestMode catches IOException and InterruptedException itself.
        signalIdle();
        
        // Release the test port
        BusConfigurationHelper.releasePort(4);
        
        // Patches run after the test port is released and before any worker thread starts, so a
        // reboot here never interrupts running services.
        checkPatches();

        // Start working threads
        runThreads();

    }

    /*
     * Hosting the code for possible patches that needs to be executed at EHC602 boot time.
     * Reboot if something has been changed.
     */
    private void checkPatches() {
    
        // Both checks are always evaluated: each result is ORed after the call, so a true from the
        // first does not skip the second.
        boolean ret = false; 
        
        ret = CustomMAC.patchDefaultMAC("10:00:01:02:03:04") || ret;
        ret = NetworkConfigurationHelper.checkNetworkConfig() || ret;
        
        // A reboot happens if either patch reports a change; the short sleep gives the log output
        // time to be written before the system goes down.
        if(ret) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
            
            System.out.println("Check patches reboot tm = " + LocalTime.now());
            
            SystemUtils.rebootSystem(true);
        }
        
    }

    /**
     * Switch on signalling LEDs to signal waiting for test
     */
    private void signalWaiting() {
        try {
            LedsManagerThread.switchOnAll();
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * Switch on signalling LEDs to signal idle state
     */
    private void signalIdle() {
        try {
            LedsManagerThread.switchIdle();
        } catch (IOException e) {
            Logger.logException(e);
        }
    }


    /**
     * Checks if test environment is connected. Runs the test the connects
     * @param  testPort Test port connection
     * 
     */
    private void checkTestMode(Connection testPort) {

        try {
            
            // Logs the serial port name even when a TCP port is configured and the test actually
            // runs over the network.
            Logger.log("Waiting for test environment to connect on " + testPort.getPortName() + " ...");
            
            SocketConnection socketConnection = null;
            ServerSocket serverSocket = null;
            int portNumber = ProgramArgumentsHelper.getTestPort();
            
            // A nonzero test port from the program arguments selects the TCP test; zero falls back
            // to the serial test port.
            if(portNumber != 0) {
                // Enter TCP/IP - based test
                try {
                    
                    // If accept times out, a SocketTimeoutException (an IOException) is caught
                    // below and the server socket is left open, so startup still continues to the
                    // idle state.
                    serverSocket = new ServerSocket(portNumber);
                    
                    // Time for this port to wait for connection is the test mode interval in seconds
                    serverSocket.setSoTimeout(SystemPropertiesHelper.getTestmodeInterval() * 1000);
                    
                    Logger.log("Test server accept connections on port " + portNumber);
                    
                    Socket socket = serverSocket.accept();
                    // Reads on the accepted test connection give up after 5 seconds instead of
                    // blocking forever.
                    socket.setSoTimeout(5000);
                    
                    Logger.log("New connection on port " + portNumber + " from " + socket.getRemoteSocketAddress());
                    
                    socketConnection = new SocketConnection(socket);
                    
                    TestExecutorThread usbTestThread = new TestExecutorThread(socketConnection, SystemPropertiesHelper.getTestmodeInterval());
                    
                    // Start test routine thread
                    usbTestThread.start();
                    // Startup blocks here until the test routine ends; no worker thread runs
                    // during the test.
                    usbTestThread.join();

                    socketConnection.close();
                    
                    serverSocket.close();
                    
                } catch (IOException e) {
                    Logger.logException(e);
                }
            } else {
                // Start the test thread on the serial test port
                TestExecutorThread usbTestThread = new TestExecutorThread((SerialConnection) testPort, SystemPropertiesHelper.getTestmodeInterval());

                // Start test routine thread
                usbTestThread.start();
                // The cast assumes the test port is a SerialConnection; any other Connection type
                // throws ClassCastException, which is not caught here.
                usbTestThread.join();

            }

        } catch (InterruptedException e) {
            Logger.logException(e);
        }

    }

    /**
     * Print to logs the current SW version
     */
    private void printLogo() {
        Logger.log("*******************************************");
        Logger.log("* COSTER EHC 602 v. " + Product.getSwVersionForWeb() + "   *");
        Logger.log("*******************************************");
        Logger.log(" CPU Model Name:   " + BoardInfo.getCPUModelName());

        try {
            Logger.log(" H/W revision: " + HardwareRevision.get().getVersion());
        } catch (IOException e) {
            // A missing hardware revision is logged and does not stop startup.
            Logger.log(" Failed to read H/W revision", 3);
            Logger.logException(e);
        }
        Logger.log("*******************************************");
    }

    /**
     * Runs the working threads
     */
    private void runThreads() {
        // Started before the other threads so the local logger control port listens as early as
        // possible.
        new ServiceCommThread().start();

        // Check the host name
        HostName.check(ProfileHelper.getHostname());

        // Control the leds
        LedsManagerThread.create();

        // Check the DNS setup
        NetworkConfigFile.get().setupDNS();

        // Create the web api server thread
        ApiServer.create();

        // Create the thread that will take care of the update process
        SoftwareUpdateThread.create();

        // Read bacnet transparent service agent version
        BacnetTransparentService.readAgentVersion();

        // Create the thread for alarms management
        AlarmsManagerThread.create();

        // Create the thread for the datalogger
        DataloggerThread.create();

        // Check if a timezone change need to be applied to system
        LocalizationConfigurationHelper.syncSysTimezone();

        // Create the thread for WiFi management
        WifiManagerThread.create();

        // Create the thread for Internet connection checking
        InternetCheckerThread.create();
        
        // Create the thread for services management
        Services.create();
        
        // Create the thread to check bacnet logs
        CheckBacnetLogsThread.create();
        
    }

    /**
     * Check if the application is already running; in that case exit immediately with error code 1.
     */
    private static void checkIfAlreadyRunning() {
        // Get current application filename
        File f = new File(Ehc602.class.getProtectionDomain().getCodeSource().getLocation().getPath());

        // Only the jar or class directory name is matched, so any process line containing that
        // name, including unrelated ones, is counted.
        System.out.println(LocalTime.now() + ": " + "Check running instances of : " + f.getName());
        
        // Stays 0 if ps cannot be run, so a failure to list processes never blocks startup.
        int numInstances = 0;
        
        try {
            Process p = Runtime.getRuntime().exec("ps aux");
            
            // Close output stream ASAP
            p.getOutputStream().close();
            
            InputStream is = p.getInputStream();

            String line;
            BufferedReader input = new BufferedReader(new InputStreamReader(is));

            // Check each line if contains the application filename as running
            // process
            // If so, just increment the number of instances
            while ((line = input.readLine()) != null) {
                // Example: with this instance running plus one more, ps shows two matching lines,
                // numInstances is 2, and the process exits.
                if (line.contains(f.getName())) {
                    numInstances++;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Our own instance counts one
        if(numInstances >= 2) {
            System.out.println(LocalTime.now() + ": " + "Program already running, can't execute! # instances: " + numInstances);
            // Exits before the shutdown hook is registered, so the cleanup of the running instance
            // is never triggered by this one.
            System.exit(1);
        }
        
    }

    /**
     * Application entry point
     * 
     * @param args
     */
    public static void main(String[] args) {
        
        System.out.println(LocalTime.now() + ": " + "EHC602 started");
        
        // The JDK refuses Basic credentials to an https tunnel's proxy unless told otherwise, and
        // the update proxy of update.conf takes Basic ones.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                
        // Runs before the arguments are parsed, so the instance check cannot be turned off by any
        // option.
        checkIfAlreadyRunning();
        
        // Parse command line options
        ProgramArgumentsHelper.parse(args);
        
        long startupDelay = ProgramArgumentsHelper.getStartupDelay();
        
        // The delay value is passed directly to Thread.sleep, so it is in milliseconds; zero or a
        // negative value skips the wait.
        if(startupDelay > 0) {
            try {
                Thread.sleep(startupDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        
        new Ehc602();

    }

    /**
     * Clean up the application by stopping the threads and release the used resources.
     *
     */
    private class ShutdownThread extends Thread {

        @Override
        public void run() {
            
            System.out.println(LocalTime.now() + ": " + "Running shutdown hook");
            
            Logger.log("Running shutdown hook ...");
            
            // Runs on every JVM shutdown, including System.exit and the reboot requested by
            // checkPatches.
            SystemUtils.cleanUpApp();

        }

    }

}
