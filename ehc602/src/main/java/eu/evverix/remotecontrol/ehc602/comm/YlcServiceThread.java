package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;
import eu.evverix.remotecontrol.ehc602.config.helpers.PortsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.VirtualDevConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.PortItem;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Thread that listen on modbus ylc port and wait for incoming connections
 * from ylc applications.
 * Each connection is handled by YlcServiceConnectionThread.
 */
public class YlcServiceThread extends Thread implements Service {

    /**
     * Name of current service
     */
    private static final String SERVICE_NAME = "YLC transparent";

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
     * Modbus protocol used to communicate over this port
     */
    private int m_protocol = 0;

    /**
     * List of ports configured for this service, released on service stop
     */
    private List<PortItem> m_ports = null;

    /**
     * Create new thread and start it
     *
     * @param address Address to listen on, or "all"
     * @param port modbus tcp port
     * @param protocol 0 for modbus RTU, any other value for modbus TCP
     * @return Instance of thread
     */
    public static YlcServiceThread create(String address, int port, int protocol) {
        YlcServiceThread service = new YlcServiceThread(address, port, protocol);
        service.start();
        return service;
    }

    /**
     * Constructor of this class
     *
     * @param address Address to listen on, or "all"
     * @param port Port number on which we wait for incoming connections
     * @param protocol 0 for modbus RTU, any other value for modbus TCP
     */
    protected YlcServiceThread(String address, int port, int protocol) {
        // Save selected ports used by this service (before running thread)
        saveUsedPorts();
        // Save port number and other data of this service
        m_port = port;
        m_address = address;
        m_protocol = protocol;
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
            if (m_address.equals("all"))
                m_serverSocket = new ServerSocket(m_port);
            else {
                // Create new socket on special address
                InetAddress inet = InetAddress.getByName(m_address);
                // The backlog is 16 pending connections; "all" binds to every local address.
                m_serverSocket = new ServerSocket(m_port,16,inet);
            }
        }
        catch (IOException ex) {
            // If binding fails the thread exits, but the saved ports stay held until stopService
            // is called.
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
                // Client reads time out after 5000 ms.
                client.setSoTimeout(5000);
                // Inform log that we got new connection
                Logger.log("New connection on port "+m_port+" from "+client.getRemoteSocketAddress());
                // Wrap socket into connection object
                SocketConnection conn = new SocketConnection(client);
                // Create connection monitoring thread and run it
                YlcServiceConnectionThread t = new YlcServiceConnectionThread(conn, m_protocol);
                t.start();
            }
            catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /* (non-Javadoc)
     * @see eu.evverix.remotecontrol.ehc602.comm.Service#stopService()
     */
    @Override
    public void stopService() {
        // Closing the socket below makes a blocked accept throw so the loop ends.
        m_running = false;
        try {
            if (m_serverSocket!=null)
                m_serverSocket.close();
        }
        catch (IOException ex) {
            Logger.logException(ex);
        }
        // Release ports for later reuse
        releaseUsedPorts();
    }

    /**
     * Method remember all ports configured to be used by this service
     */
    private void saveUsedPorts() {
        m_ports = new ArrayList<PortItem>();
        List<PortItem> ports = PortsConfigurationHelper.getPorts();
        for (PortItem elem : ports) {
            // Only ports whose service is exactly "ylc" belong to this service; a port with a null
            // service would throw here.
            if (elem.getService().equals("ylc"))
                m_ports.add(elem);
        }
    }

    /**
     * Method release all ports used by the service in configuration
     */
    private void releaseUsedPorts() {
        // Releases exactly the ports saved at construction time.
        for (PortItem elem : m_ports) {
            VirtualDevConfigurationHelper.releasePort(elem.getId());
        }
    }
}
