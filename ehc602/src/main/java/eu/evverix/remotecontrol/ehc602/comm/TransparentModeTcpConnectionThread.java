package eu.evverix.remotecontrol.ehc602.comm;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusSlaveProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusSlaveTcpProtocol;

/**
 * Thread that handle transparent mode connection.
 * Requests received from a modbus TCP client (tcp master) are converted to modbus RTU
 * format and sent as they are to the device over bus (slave).
 * If this modbus device will send response packet, it will be converted back to TCP format
 * and forwarded up to client that send request. It works with modbus devices that
 * use modbus RTU format over bus (485).
 */
public class TransparentModeTcpConnectionThread extends TransparentModeConnectionThread {

    /**
     * Used to remember modbus TCP header, that should be stripped off 
     * before send packet over bus and inserted again before sending to client
     */
    private byte[] m_savedHeader = null;

    /**
     * Constructor create instance of connection thread class
     * @param tcpConnection TCP connection form modbus master
     * @param busConnection Modbus bus connection (RS485)
     * @param portName Name of port, used for accessing port configuration
     */
    public TransparentModeTcpConnectionThread(Connection tcpConnection, Connection busConnection, String portName) {
        super(tcpConnection, busConnection, portName, "modbus_transparent");
    }
    
    /* (non-Javadoc)
     * @see eu.evverix.remotecontrol.ehc602.comm.TransparentModeConnectionThread#getMasterProtocol(eu.evverix.remotecontrol.ehc602.base.Connection)
     */
    @Override
    protected Protocol getMasterProtocol(Connection busConnection) {
        return new ModbusMasterRtuProtocol(busConnection);
    }

    /* (non-Javadoc)
     * @see eu.evverix.remotecontrol.ehc602.comm.TransparentModeConnectionThread#getSlaveProtocol(eu.evverix.remotecontrol.ehc602.base.Connection)
     */
    @Override
    protected Protocol getSlaveProtocol(Connection tcpConnection) {
        return new ModbusSlaveTcpProtocol(tcpConnection, null);
    }

    /* (non-Javadoc)
     * @see eu.evverix.remotecontrol.ehc602.comm.TransparentModeConnectionThread#getRequestPacket(eu.evverix.remotecontrol.ehc602.base.Protocol)
     */
    @Override
    protected byte[] getRequestPacket(Protocol protocol) {
        // Waits up to 1000 in the units recv uses; null means nothing arrived and is passed on
        // unchanged.
        byte[] packet = protocol.recv(1000);
        if (packet!=null) {
            if (protocol instanceof ModbusSlaveProtocol) {
                packet = fromTcpToRtu(packet, ((ModbusSlaveProtocol)protocol).getSlaveAddrOffset());
            } else {
                // Only a ModbusSlaveProtocol knows the header offset, so any other protocol's
                // packet is dropped.
                packet = null;
            }
        }
        return packet;
    }

    /* (non-Javadoc)
     * @see eu.evverix.remotecontrol.ehc602.comm.TransparentModeConnectionThread#sendResponsePacket(eu.evverix.remotecontrol.ehc602.base.Protocol, byte[])
     */
    @Override
    protected void sendResponsePacket(Protocol protocol, byte[] packet) {
        if (packet!=null) {
            // A reply that cannot be converted is silently not sent to the client.
            byte[] tcpPacket = fromRtuToTcp(packet);
            if (tcpPacket!=null) {
                protocol.send(tcpPacket);
            }
        }
    }

    /* (non-Javadoc)
     * @see eu.evverix.remotecontrol.ehc602.comm.TransparentModeConnectionThread#sendAndRecvToBus(eu.evverix.remotecontrol.ehc602.base.Protocol, byte[], int, eu.evverix.remotecontrol.ehc602.base.Protocol)
     */
    @Override
    protected byte[] sendAndRecvToBus(Protocol protocol, byte[] request, int timeout, Protocol busProtocol) throws Exception {
        byte[] response = null;
        if (protocol instanceof ModbusMasterRtuProtocol) {
            // Any other bus protocol gets no response, and null is returned.
            response = ((ModbusMasterRtuProtocol)protocol).sendAndRecv(request, timeout);
        }
        return response;
    }
    
    /**
     * Convert TCP modbus packet to RTU form
     * @param packet TCP packet to convert
     * @param headerSize Size of header in TCP packet that should be replaced
     * @return RTU packet data with CRC, or null if packet is shorter than header
     */
    private byte[] fromTcpToRtu(byte[] packet, int headerSize) {
        // headerSize comes from the slave protocol's slave address offset, so everything before
        // the slave address byte is treated as the TCP header; a negative offset or a packet
        // shorter than it yields null.
        if (headerSize < 0 || packet.length < headerSize) {
            return null;
        }
        // Remember original header data for later in size of offset
        m_savedHeader = new byte[headerSize];
        for (int i=0; i<m_savedHeader.length; i++) {
            m_savedHeader[i] = packet[i];
        }
        // Add CRC at the end, and remove size of offset
        byte[] data = new byte[packet.length - headerSize + 2];
        // Copy data to new array, except move those elements offset value
        for (int i=0; i<data.length-2; i++) {
            // The last two slots are left for addCrc to fill.
            data[i] = packet[headerSize+i];
        }
        // Add CRC values at the end of array
        return ModbusProtocol.addCrc(data);
    }
    
    /**
     * Convert Modbus RTU packet to TCP format
     * @param packet RTU packet
     * @return TCP packet, or null if packet or saved header is too short
     */
    private byte[] fromRtuToTcp(byte[] packet) {
        byte[] data = null;
        // The first six header bytes are rewritten below, and five RTU bytes are the minimum of
        // address, function, one data byte and CRC; shorter input gives null.
        if (m_savedHeader == null || m_savedHeader.length < 6 || packet.length < 5) {
            return null;
        }
        // Saved header plus RTU data without CRC
        data = new byte[m_savedHeader.length + packet.length -2];
        // Generate new header
        data[0] = m_savedHeader[0];
        data[1] = m_savedHeader[1];
        data[2] = m_savedHeader[2];
        data[3] = m_savedHeader[3];
        // Length field counts the RTU bytes without CRC; for an 8 byte RTU reply it is 6, written
        // as 0x00 then 0x06.
        data[4] = (byte)((packet.length-2) >> 8 & 0xff); // MSB
        data[5] = (byte)((packet.length-2) & 0xff);      // LSB
        data[6] = packet[0];                             // slave address
        data[7] = packet[1];                             // function code
        data[8] = packet[2];
        // Append all other data without CRC
        for (int i=0; i<packet.length-5; i++) {
            // Copies bytes 3 up to but not including the two CRC bytes at the end of the RTU
            // frame.
            data[9+i] = packet[3+i];
        }
        return data;
    }
    
}
