package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Thread that listen on modbus tcp port and wait for incoming connections
 * from multiple modbus master devices.
 * Each connection is handled by VirtualDeviceConnectionThread.
 */
public class VirtualDeviceServerThread extends Thread implements Service {

    /**
     * Name of current service
     */
    private static final String SERVICE_NAME = "Virtual Device";
    
    /**
     * Socket object that wait for incoming connection on special port
     */
    private ServerSocket m_serverSocket = null;
    
    /**
     * Flag cleared if thread is requested to stop (stops at nearest loop)
     */
    private boolean m_running = true;
    
    /**
     * Port number on which we wait for incoming connections
     */
    private int m_port = 0;
    
    /**
     * Address of service, could be "all" to use generic address
     */
    private String m_address = null;
    
    /**
     * Create new thread and start it
     * @param address Address to listen on, or "all"
     * @param port modbus tcp port
     * @return Instance of thread
     */
    public static VirtualDeviceServerThread create(String address, int port) {
        VirtualDeviceServerThread service = new VirtualDeviceServerThread(address, port);
        service.start();
        return service;
    }
    
    /**
     * Constructor of this class
     * @param address Address to listen on, or "all"
     * @param port Port number on which we wait for incoming connections
     */
    protected VirtualDeviceServerThread(String address, int port) {
        m_address = address;
        m_port = port; 
    }
    
    /* (non-Javadoc)
     * @see eu.evverix.remotecontrol.ehc602.comm.Service#getServiceName()
     */
    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() throws IllegalStateException {
        try {
            // "all" binds to every local address; any other value is resolved as a host name or
            // address.
            if (m_address.equals("all"))
                m_serverSocket = new ServerSocket(m_port);
            else {
                // Create new socket on special address
                InetAddress inet = InetAddress.getByName(m_address);
                // The backlog is 16 pending connections.
                m_serverSocket = new ServerSocket(m_port, 16, inet);
            }
        }
        catch (IOException ex) {
            Logger.logException(ex);
            // If cannot create socket, do not run threads at all
            return;
        }
        while (m_running) {
            try {
                // Inform log that we created socket
                Logger.log("Server accept connections on port "+m_port);
                // Accept incoming connection from client
                Socket client = m_serverSocket.accept();
                // Reads on the client socket time out after 5000 ms instead of blocking forever.
                client.setSoTimeout(5000);
                // Inform log that we got new connection
                Logger.log("New connection on port "+m_port+" from "+client.getRemoteSocketAddress());
                // Wrap socket into connection object
                SocketConnection conn = new SocketConnection(client);
                // Create connection monitoring thread and run it
                VirtualDeviceConnectionThread t = new VirtualDeviceConnectionThread(conn);
                t.start();
            }
            catch (Exception ex) {
                // Errors in one accept are logged and the loop keeps accepting while m_running is
                // set.
                Logger.logException(ex);
            }
        }
    }

    /* (non-Javadoc)
     * @see eu.evverix.remotecontrol.ehc602.comm.Service#stopService()
     */
    @Override
    public void stopService() {
        // Closing the server socket makes a blocked accept throw, so the loop sees the cleared
        // flag.
        m_running = false;
        try {
            if (m_serverSocket!=null)
                m_serverSocket.close();
        }
        catch (IOException ex) {
            Logger.logException(ex);
        }
    }

}
