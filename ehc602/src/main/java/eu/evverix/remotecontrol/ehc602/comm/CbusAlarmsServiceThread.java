/*
 * Forwards C-Bus alarms from a port connection to a remote server and relays the server's reply
 * back. While running, each cycle re-reads the port's cbus_transparent configuration. If the
 * server is enabled, it waits for an alarm through the shared CbusMasterProtocolForAlarms
 * singleton. Each non-AT frame goes over a new socket to the configured server via
 * CbusSlaveProtocol, and the answer is sent back on the port. stopService clears the flag and
 * releases the singleton, which cancels the alarm listener.
 */
package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.cbus.CbusMasterProtocolForAlarms;
import eu.evverix.remotecontrol.ehc602.comm.cbus.CbusSlaveProtocol;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;
import eu.evverix.remotecontrol.ehc602.config.helpers.TransparentModeConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceCbusTransparentItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.ServiceTransparentItem;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;

public class CbusAlarmsServiceThread extends Thread implements Service{

    private static final String SERVICE_NAME = "C-Bus alarms";
    
    private String m_portName = null;
    
    /**
     * Set true at the start of run and cleared by stopService.
     */
    private boolean m_running = false;	
    
    private Connection m_connection = null;
    
    /**
     * Obtained lazily on the first service call and then reused for every receive and reply.
     */
    private Protocol m_protocol = null;
    	
    public CbusAlarmsServiceThread(String portName) {

       m_portName = portName;
        
    }
    
    @Override
    public String getServiceName() {
        
        return SERVICE_NAME;
        
    }

    public void stopService() {

        m_running = false;
        
        //Cancel alarms listener
        CbusMasterProtocolForAlarms.releaseSingleton();
        

    }

    public void run() {

        m_running = true;
               
        Logger.log("C-Bus alarms service started, port: " + m_portName + " service: " + "cbus_transparent");

        // Looked up only once. If it is null, the loop just idles in three-second sleeps until the
        // service is stopped.
        m_connection = TransparentModeConfigurationHelper.getPort(m_portName, "cbus_transparent");


        while (m_running) {

            boolean alarmsEnabled = false;

            ServiceTransparentItem serverItem = TransparentModeConfigurationHelper.getServiceConfigItem(m_portName, "cbus_transparent");


            // Any other configuration item type leaves forwarding disabled for this cycle.
            if(serverItem instanceof ServiceCbusTransparentItem){
                alarmsEnabled = ((ServiceCbusTransparentItem)serverItem).isServerEnabled();

            }

            if (m_connection != null && alarmsEnabled) {

                service();

                // After a receive attempt the loop pauses 1 s. When idle it pauses 3 s, so a
                // change to the configuration is picked up within about that time.
                sleepMs(1000);

            } else {

                sleepMs(3000);

            }
        }
        
        Logger.log("C-Bus alarms service exiting");
    }

    private void service() {

        //Listening for alarms!
        
        if(m_protocol == null){
            
            m_protocol = CbusMasterProtocolForAlarms.getSingleton(m_connection);
            
        }

        // Re-read each cycle, so a timeout change applies to the next receive.
        int timeout =  TransparentModeConfigurationHelper.getTimeout(m_portName, "cbus_transparent");

        byte[] buffer = ((CbusMasterProtocolForAlarms)m_protocol).recvAlarm(timeout);

        // A null buffer means no alarm arrived within the timeout.
        if (buffer != null) {
            //Alarm received!            
            if(CbusMasterProtocolForAlarms.isAtCmd(buffer)){
                
                // AT command frames are only logged and never forwarded.
                Logger.log("Received AT command: " + new String(buffer));
            }
            else{
                sendAlarm(buffer);
            }
            		
        }
    }
           
            
    private void sendAlarm(byte[] buffer){
        	
    	SocketConnection conn = null;
    	CbusSlaveProtocol proto = null;

        // The service config item is fetched again here, so each alarm goes to the current server
        // URL and port.
        String ipAddress = TransparentModeConfigurationHelper.getIpAddress(m_portName, "cbus", "cbus_transparent");
        
        Logger.log("Local address is : " + ipAddress);
     
        ServiceTransparentItem serverItem = TransparentModeConfigurationHelper.getServiceConfigItem(m_portName, "cbus_transparent");

        String ip = "";
        int port = 0;

        if(serverItem instanceof ServiceCbusTransparentItem){
            ip = ((ServiceCbusTransparentItem)serverItem).getServerUrl();
            port = ((ServiceCbusTransparentItem)serverItem).getServerPort();


        }
        else{
            Logger.log("Error: service for " + m_portName + " is not CBUS transparent!", 3);
            return;
        }
        
        Logger.log("Sending packet to: " + ip + ":" +port);
        
        try{

            conn = new SocketConnection(ip,port, false);
            
            // "all" leaves the local address to the system. Any other value binds to that address
            // with port 0, letting the system pick a free local port.
            if (!ipAddress.equals("all")) {
                
                conn.bind(ipAddress, 0);
                
            }
            
            conn.connect();
            
            proto = new CbusSlaveProtocol(conn);
            
            proto.send(buffer);

            // Waits with a 2000 timeout for the server's answer, then closes the socket before
            // relaying, so each alarm uses exactly one connection.
            buffer = proto.recv(2000);
            
            proto.close();

            if(buffer != null){
                
                // m_protocol is set here because sendAlarm is only called from service after it
                // has been assigned.
                m_protocol.send(buffer);
                
            }
            else{
                
                Logger.log("No response from remote!");
                
            }
        }
        catch(IOException e){
            
            Logger.logException(e);
            
        }
  
}

    private void sleepMs(long ms) {
        
        try {
            sleep(ms);
        } catch (InterruptedException e) {
        }
        
    }    
}
