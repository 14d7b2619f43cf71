package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusSlaveProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusSlaveRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusSlaveTcpProtocol;
import eu.evverix.remotecontrol.ehc602.devices.controlUnits.ControlUnitGeneric;
import eu.evverix.remotecontrol.ehc602.devices.controlUnits.ControlUnitYlc700;
import eu.evverix.remotecontrol.ehc602.devices.controlUnits.ControlUnits;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

/**
 * Thread that handle connection forwarding from YLC service port.
 * Uses command from YLC and send modbus data packet together with
 * the client protocol to ControlUnitYlc700 with matching slave address.
 */
public class YlcServiceConnectionThread extends Thread {

    /**
     * Number of minutes to wait for data from client.
     * If no data comes within this number of minutes exit from thread.
     */
    private final int WAIT_DATA_MINUTES = 1;
    /**
     * Timeout waiting for data from client, in seconds.
     */
    private final long WAIT_DATA_TIMEOUT = 60l;

    /**
     * Reference on client connection, used to receive requests and send responses back.
     */
    private Connection m_remoteConnection = null;

    /**
     * Reference on communication protocol that use remote client connection (at upper level)
     */
    private ModbusSlaveProtocol m_remote = null;
    /**
     * Time of last received data from client, used to calculated timeout
     */
    private long m_timeLastReceive = 0L;

    /**
     * Constructor create instance of connection thread class
     *
     * @param remoteConnection TCP connection form modbus master
     * @param protocolType 0 for modbus RTU, any other value for modbus TCP
     */
    public YlcServiceConnectionThread(Connection remoteConnection, int protocolType) {
        m_remoteConnection = remoteConnection;
        m_remote = getSlaveProtocol(m_remoteConnection, protocolType);
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        byte[] request;
        Logger.log("Thread [" + this.getId() + "] started for " + m_remoteConnection.getPortName());
        // Init timestamp of last received data
        m_timeLastReceive = SysTime.now() / 1000;
        while (true) {
            try {
                // Exit only if connection is closed
                if (!m_remoteConnection.connected()) {
                    Logger.log("Thread [" + this.getId() + "] terminated for " + m_remoteConnection.getPortName());
                    m_remoteConnection.close();
                    break;
                }
                // Get request packet
                request = m_remote.recv(1000);
                // If received packet, save timestamp and process commands
                if (request != null) {
                    // Keep connection on timeout
                    m_timeLastReceive = SysTime.now() / 1000;
                    // Keep connection alive
                    m_remoteConnection.keepAlive();
                    // Pass request from YLC to the control unit
                    forwardToLocalBus(request);
                }
                // Check data timeout
                else if ((SysTime.now() / 1000 - m_timeLastReceive) > WAIT_DATA_TIMEOUT) {
                    // Inform log about exit
                    Logger.log("Timeout waiting data from " + m_remoteConnection.getPortName());
                    // Terminate monitoring thread and close connection
                    Logger.log("Thread [" + this.getId() + "] terminated for " + m_remoteConnection.getPortName());
                    m_remoteConnection.close();
                    break;
                }
            } catch (Exception ex) {
                Logger.log("Exception in run() method!", 3);
                Logger.logException(ex);
            }
        }
    }

    /**
     * Forward request data to the YLC700 control unit with the request's slave address
     *
     * @param request Request YLC data from clients
     */
    private void forwardToLocalBus(byte[] request) {
        try {
            // The slave address is read from the request, so the unit is chosen per request rather
            // than per connection.
            ControlUnitGeneric unit = ControlUnits.get().getControlUnitBySlaveAddress(m_remote.getSlaveAddress(request));
            // Requests for addresses with no unit, or with a unit of another type, are dropped.
            if (unit instanceof ControlUnitYlc700) {
                ((ControlUnitYlc700) unit).sendData(request, m_remote);
            }
        }
        catch (Exception ex) {
            // Forwarding failures are logged here so one bad request does not reach the run loop.
            Logger.logException(ex);
        }
    }

    /**
     * Factory method to create instance of class that will handle connection (create
     * communication protocol that works on top of given connection)
     *
     * @param conn Connection
     * @param protocolType 0 for modbus RTU, any other value for modbus TCP
     * @return New instance of protocol handler
     */
    private ModbusSlaveProtocol getSlaveProtocol(Connection conn, int protocolType) {
        ModbusSlaveProtocol protocol = null;
        // Only 0 selects RTU framing; every other value gives TCP.
        if (protocolType == 0)
            protocol = new ModbusSlaveRtuProtocol(conn, null);
        else
            protocol = new ModbusSlaveTcpProtocol(conn, null);
        return protocol;
    }

}
