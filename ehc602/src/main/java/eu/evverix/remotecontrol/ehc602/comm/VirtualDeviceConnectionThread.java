package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusRegistersHandler;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusSlaveProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusSlaveTcpProtocol;
import eu.evverix.remotecontrol.ehc602.devices.EditableDeviceInterface;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

/**
 * Thread that handle one modbus TCP client connection.
 * Requests of the client are parsed by modbus slave protocol and answered
 * with register values of virtual devices.
 */
public class VirtualDeviceConnectionThread extends Thread implements ModbusRegistersHandler {
    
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
     * Flag that show should we use or not timeout for waiting data from client
     */
    private boolean m_useTimeout = false;
    /**
     * Time of last received data from client, used to calculated timeout
     */
    private long m_timeLastReceive = 0L;
    
    /**
     * Constructor create instance of connection thread class
     * @param remoteConnection TCP connection form modbus master
     */
    public VirtualDeviceConnectionThread(Connection remoteConnection) {
        m_remoteConnection = remoteConnection;
        // Idle clients are dropped after WAIT_DATA_TIMEOUT seconds.
        m_useTimeout = true;  // Close connection if no data comes in time
        // This object is passed as the register handler, so parsed requests call back into the
        // register methods here.
        m_remote = getSlaveProtocol(m_remoteConnection, this);
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        byte[] request;
        byte[] response;
        Logger.log("Thread ["+this.getId()+"] started for "+m_remoteConnection.getPortName());
        // Init timestamp of last received data
        if (m_useTimeout)
            m_timeLastReceive = SysTime.now() / 1000;
        // The loop ends only through the two break paths; exceptions are logged and the loop
        // continues.
        while (true) {
            try {
                // Exit only if connection is closed
                if (!m_remoteConnection.connected()) {
                    Logger.log("Thread ["+this.getId()+"] terminated for "+m_remoteConnection.getPortName());
                    m_remoteConnection.close();
                    break;
                }
                // Get request packet
                request = m_remote.recv(1000);
                // If received packet, save timestamp and process commands
                if (request!=null) {
                    // Keep connection on timeout
                    if (m_useTimeout)
                        m_timeLastReceive = SysTime.now() / 1000;
                    // Keep connection alive
                    m_remoteConnection.keepAlive();
                    // Process and get answer from processor
                    response = m_remote.parse(request);
                    // Send response
                    m_remote.send(response);
                }
                // If we set to use timeout and no data for too long, close connection
                else if (m_useTimeout && (SysTime.now() / 1000 - m_timeLastReceive) > WAIT_DATA_TIMEOUT) {
                    // Inform log about exit
                    Logger.log("Timeout waiting data from "+m_remoteConnection.getPortName());
                    // Terminate monitoring thread and close connection
                    Logger.log("Thread ["+this.getId()+"] terminated for "+m_remoteConnection.getPortName());
                    m_remoteConnection.close();
                    break;
                }
            }
            catch (Exception ex) {
                // The second argument is the log level.
                Logger.log("Exception in run() method!",3);
                Logger.logException(ex);
            }
        }
    }

    /* (non-Javadoc)
     * @see eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusRegistersHandler#getInputRegister(int, int)
     */
    @Override
    public int getInputRegister(int deviceAddress, int regAddress) {
        // First get device with address deviceAddress
        VirtualDevice device = MonitoringManager.get().getVirtualDevice(deviceAddress);
        // 0xffff is returned when no virtual device has this address.
        int value = 0xffff;
        // Second get register value and return it
        if (device!=null) {
            value = device.getRegister(regAddress);
        }
        return value;
    }

    @Override
    public int getHoldingRegister(int deviceAddress, int regAddress) {
        // First get device with address deviceAddress
        VirtualDevice device = MonitoringManager.get().getVirtualDevice(deviceAddress);
        // Devices that are not editable also report 0xffff for holding registers.
        int value = 0xffff;
        // Second get register value and return it
        if (device!=null && (device instanceof EditableDeviceInterface))
            value = ((EditableDeviceInterface)device).getHoldingReg(regAddress);
        return value;
    }

    /**
     * Writes to unknown or non-editable devices are ignored without error.
     */
    @Override
    public void setHoldingRegister(int deviceAddress, int regAddress, int value) {
        // First get device with address deviceAddress
        VirtualDevice device = MonitoringManager.get().getVirtualDevice(deviceAddress);
        // Second set appropriate holding register
        if (device!=null && (device instanceof EditableDeviceInterface))
            ((EditableDeviceInterface)device).setHoldingReg(regAddress, value);
    }

    /**
     * Factory method to create instance of class that will handle connection (create
     * communication protocol that works on top of given connection)
     * @param conn Connection
     * @param parser Handler of modbus registers access 
     * @return New instance of protocol handler
     */
    private ModbusSlaveProtocol getSlaveProtocol(Connection conn, ModbusRegistersHandler parser) {
        return new ModbusSlaveTcpProtocol(conn, parser);
    }

}
