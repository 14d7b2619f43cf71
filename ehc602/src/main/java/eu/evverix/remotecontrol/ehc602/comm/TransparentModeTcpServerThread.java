package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;

/**
 * Handler of TCP server port for transparent mode of port configuration.
 * Implements Service interface.
 * Create new TransparentModeTcpConnectionThread for each new connection to modbus TCP port
 */
public class TransparentModeTcpServerThread extends TransparentModeServerThread {
    
    /**
     * Service name of this thread
     */
    private final static String SERVICE_NAME = "Modbus TCP transparent";
    
    /**
     * Constructor of this class
     * @param portName Name of virtual port of this service
     */
    public TransparentModeTcpServerThread(String portName) {
        // The two trailing names select the transparent service and the modbus TCP variant of the
        // port configuration.
        super(portName, "modbus_transparent", "modbus_tcp");
    }

    /* (non-Javadoc)
     * @see eu.evverix.remotecontrol.ehc602.comm.TransparentModeServerThread#startConnectionThread(eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection, eu.evverix.remotecontrol.ehc602.base.Connection)
     */
    @Override
    protected void startConnectionThread(SocketConnection tcpConnection, Connection busConnection) {
        // One thread per accepted client; the thread is not kept, so it ends on its own when its
        // connection closes.
        TransparentModeTcpConnectionThread monitoringThread = new TransparentModeTcpConnectionThread(tcpConnection, busConnection, m_portName);
        monitoringThread.start();
    }

    /* (non-Javadoc)
     * @see eu.evverix.remotecontrol.ehc602.comm.TransparentModeServerThread#getServiceName()
     */
    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }
}
