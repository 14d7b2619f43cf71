/*
 * Runs one BACnet agent process on its own thread. On start it checks the agent's LED id and
 * reconciles the default BBMD entries in its configuration, then starts the agent through
 * SystemUtils. After that it waits about 30 seconds per round, scans "ps aux" output for the agent
 * process and restarts it if it is gone. stopService clears the running flag; the wait loop
 * notices within about a second, leaves the main loop and kills the agent before the thread ends.
 */
package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.config.helpers.BacnetConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.PortsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.ServiceConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.BacnetBbmdItem;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class BacnetTransparentService extends Thread implements Service {

    private static final String SERVICE_NAME = "Bacnet transparent";

    /**
     * Cleared by stopService and polled once per second by the wait loop in run.
     */
    private boolean m_running = true;
    /**
     * Selects which agent process, LED and BBMD table this service handles: 2 for "agent2",
     * otherwise 1.
     */
    private int m_agentId = 1;
    
    private SystemUtils m_su = null;
    
    private String m_agent = null;
    private String m_port = null;

    public BacnetTransparentService(String port, String agent) {
        m_port = port;    
        
        m_agent = agent;

        // Any other agent name, "agent1" included, keeps id 1.
        if (agent.equals("agent2")) {
            m_agentId = 2;
        }    
        
    }

    @Override
    public String getServiceName() {

        return SERVICE_NAME;

    }

    @Override
    public void run() {

        Logger.log("BACnet transparent service started");

        checkLed();
        checkBBMD();

        Logger.log("Starting agent...");

        m_su = new SystemUtils();
        m_su.startAgent(m_agentId, 0);


        while (m_running) {

            //Sleep and check if service is going to be terminated.
            for (int i = 0; i < 30; i++) {
                // Sleeping in one-second steps, with a check after each, lets a stop take effect
                // within about a second instead of waiting out the full 30.
                sleepMs(1000);

                if (m_running == false) {
                    break;
                }
            }

            // A missing agent process is detected at most one round late, so a crashed agent is
            // back within about 30 seconds.
            if (!checkAgentsRunning(m_agentId)) {

                Logger.log("Agent " + m_agentId + " is not running. Restarting it ...", 2);

                m_su.startAgent(m_agentId, 0);

            }

        }

        //Stop agent;
        m_su.killAgent(m_agentId, 0);
        
        Logger.log("BACnet transparent service exiting");
            
    }

    public void stopService() {

        Logger.log("Stopping service...");

        m_running = false;

        // Gives the run loop a chance to see the cleared flag. It does not wait for the thread to
        // finish killing the agent.
        sleepMs(1000);

    }

    /**
     * Interruptions are swallowed, so a sleep may end early without any error.
     */
    private void sleepMs(long ms) {

        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }

    }

    /**
     * Decides by a substring match of "maintask" plus the id on each ps line, e.g. "maintask2" for
     * agent 2, and stops at the first hit.
     */
    private boolean checkAgentsRunning(int agentId) {

        boolean isRunning = false;

        try {

            Process process = Runtime.getRuntime().exec("ps aux");

            // ps reads no input, so its stdin is closed straight away.
            process.getOutputStream().close();

            InputStream is = process.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line;

            while ((line = reader.readLine()) != null) {

                if (line.contains("maintask" + agentId)) {
                    isRunning = true;

                    break;
                }

            }
        } catch (IOException ex) {

            Logger.logException(ex);
        }

        // An IOException leaves this false, so a failure to run ps is treated as a dead agent and
        // triggers a restart.
        return isRunning;
    }
    
    /**
     * Static and independent of the thread. Any exception while reading the version is logged, and
     * the stored version is left unchanged.
     */
    public static void readAgentVersion(){
        //Taken from the agent executable
        try {
            SystemPropertiesHelper.setAgentVersion(SystemUtils.readAgentVersion());
        } catch (Exception ex) {
                
            Logger.logException(ex);
                
        }  
    }
    
    private void checkLed(){
        
        BacnetConfigurationHelper.checkFixLedId(m_agentId);
    }
    
    /**
     * When BBMD configuration is enabled for this port, the table must hold a default loopback
     * entry on 47808. It must also hold a companion entry on the companion agent's BACnet port
     * exactly when the companion port runs bacnet_transparent. Otherwise all default entries are
     * removed.
     */
    private void checkBBMD(){

       Logger.log("Checking bbmd table...");

       List<BacnetBbmdItem> bbmdList = BacnetConfigurationHelper.getBbmdList(m_agentId);

       // The companion port is the one whose BACnet transparent service state decides whether a
       // companion entry belongs in the table.
       String portCbus =  ServiceConfigurationHelper.getBacnetCompanionPort(m_port);
       int bacnetPortOrion =  BacnetConfigurationHelper.getBacnetPort(ServiceConfigurationHelper.getBacnetCompanionAgentId(m_agentId));

       boolean cbus_serviceEnabled = false;

       if((PortsConfigurationHelper.isPortEnabledFor(portCbus, "bacnet_transparent")))  cbus_serviceEnabled = true;

       if(ServiceConfigurationHelper.getBacnetBbmdConfigurationEnabled(m_port).equals("enabled")){

           boolean defaultBBMDFound = false;
           boolean cbusBBMDFound = false;


           for(BacnetBbmdItem item : bbmdList){

               Logger.log("BBMD IP = " + item.getIp_addr() +  " MASK = " + item.getIp_mask()+ " PORT = " + item.getPort() + " VALID = " + item.isValid() + " DEFAULT: " + item.isDef());

               // Only entries flagged default with the loopback address count. User-added entries
               // are never matched here.
               if(item.getIp_addr().equals("127.0.0.1") && (item.isDef() == true)){


                   // 47808 is the standard BACnet/IP UDP port.
                   if(item.getPort() == 47808){

                       Logger.log("FOUND default BBMD!");
                       defaultBBMDFound = true;
                   }

                   // If the companion port also equals 47808, one entry sets both flags.
                   if(item.getPort() == bacnetPortOrion){

                       Logger.log("FOUND companion BBMD!");

                       cbusBBMDFound = true;
                   }
               }

           }

           // The table is rebuilt when the default entry is missing, when the companion is enabled
           // but has no entry, or when a companion entry exists although the companion is
           // disabled, so a stale entry is dropped.
           if(!defaultBBMDFound || (cbus_serviceEnabled && !cbusBBMDFound) || (!cbus_serviceEnabled && cbusBBMDFound) ){

               //Remove all default BBMDs
               Logger.log("Remove default BBMDs");

               // Removing through the iterator avoids ConcurrentModificationException. Non-default
               // entries survive the rebuild.
               Iterator<BacnetBbmdItem> iter = bbmdList.iterator();

               BacnetBbmdItem item = null;

               while (iter.hasNext()) {
                   item = iter.next();
                   if(item.isDef()){
                       iter.remove();
                   }
               }

               //Add again default BBMD
               Logger.log("Add default BBMD");

               bbmdList.add(new BacnetBbmdItem("127.0.0.1", "255.255.255.255",47808, true, true));

               //Add companion agent BBMD if the companion port runs BACnet transparent
               if(cbus_serviceEnabled) bbmdList.add(new BacnetBbmdItem("127.0.0.1", "255.255.255.255",bacnetPortOrion, true, true));

               // Saved only when a rebuild happened, so a correct table is not rewritten on every
               // start.
               BacnetConfigurationHelper.putBbmdList(m_agentId, bbmdList);

           }

       }else {


          Logger.log("Default BBMD disabled!");

          boolean needSave = false;
          Iterator<BacnetBbmdItem> iter = bbmdList.iterator();

           BacnetBbmdItem item = null;

           while (iter.hasNext()) {
               item = iter.next();
               if(item.isDef()){
                   iter.remove();
                   needSave = true;
               }
           }

           // Writes only when a default entry was actually removed.
           if(needSave) BacnetConfigurationHelper.putBbmdList(m_agentId, bbmdList);

       }
    }
    
}
