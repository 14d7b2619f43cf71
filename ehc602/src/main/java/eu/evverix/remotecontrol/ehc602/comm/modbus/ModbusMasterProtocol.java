/*
 * Base for Modbus master transports: sends a request over a shared connection and reads back one
 * reply, checking its length and checksum through hooks the subclasses supply (minimum size, full
 * packet read, CRC, error decoding, command building and parsing). Sends are serialized by locking
 * the connection object, and each send first waits out a fixed gap after the last valid reply,
 * whose time recv stores in m_lastReceivedPacketTm. Every recv outcome is counted in the
 * connection's statistics, as a success or as failure code 1 or 2.
 */
package eu.evverix.remotecontrol.ehc602.comm.modbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

public abstract class ModbusMasterProtocol extends ModbusProtocol{

    /**
     * Minimum gap in ms between the last valid reply and the next send, kept by waitToSend.
     */
    protected static final long RS485_STD_TIMEOUT_MS = 125;
    protected static final int MAX_SINGLE_RESPONSE_SIZE = 4096;
    /**
     * Cap for one recvBlock read; larger requests are cut down to this many bytes.
     */
    protected static final int BLOCK_SIZE = 2 * 1024;
    //time (ms) at which the last valid packet was received
    protected long m_lastReceivedPacketTm = 0;

    public ModbusMasterProtocol(Connection conn, int headerSize) {
        super(conn, 0, headerSize);
    }

    public void release(){
        // Only socket connections are closed on release; other connection types stay open.
        if(m_connection instanceof SocketConnection)
            m_connection.close();
    }

    /**
     * Reads the minimum packet size first, then the rest within the time left; returns null on
     * timeout, short or incomplete packet, or CRC failure.
     */
    public byte[] recv(int timeout){
        long start = SysTime.now();
        byte[] data = null;

        int recvMinLen = getRecvPacketMinSize();
        byte[] minData = readChunk(recvMinLen, timeout);
        // Holds the time still left, not the time spent: a 500 ms timeout with a 120 ms header
        // read leaves 380 ms for readPacketData.
        int elapsed = (int) (timeout - (SysTime.now() - start));

        // A timeout is counted as failure code 1; all other failures below use code 2.
        if(minData == null){
            // timeout
            Logger.log("Recv timeout!", 3);
            m_connection.getStats().addFailed(1);
        }
        else if(minData.length < recvMinLen){
            Logger.log("Recv " + minData.length + " bytes from " + m_connection.getPortName() +
                    " packet too short!", 3);
            Logger.log("Data: " + trace(minData), 0);
            m_connection.getStats().addFailed(2);
            // a short packet may still be an error response
            checkError(minData);
        }
        else {
            // packet header received well
            byte[] dataCompl = readPacketData(minData, elapsed);

            if(dataCompl == null){
                Logger.log("Recv: packet incomplete! Received " + minData.length + " bytes from " + m_connection.getPortName(),
                        3);
                Logger.log("Data: " + trace(minData), 0);
                //we received some data but not all of it
                m_connection.getStats().addFailed(2);
            }
            else {
                boolean crcOk = crcCheck(dataCompl);
                if (!crcOk) {
                    Logger.log("Recv " + dataCompl.length + " bytes from " + m_connection.getPortName() +
                            " but CRC failed!", 3);
                    Logger.log("Data: " + trace(dataCompl), 0);
                    m_connection.getStats().addFailed(2);
                } else {
                    Logger.log("Recv " + dataCompl.length + " bytes from " + m_connection.getPortName(), 0);
                    Logger.log("Data: " + trace(dataCompl), 0);
                    data = dataCompl;
                    // Only a reply that passes the CRC moves the timestamp, so failed exchanges do
                    // not lengthen the next send's wait.
                    m_lastReceivedPacketTm = SysTime.now();
                    m_connection.getStats().addSuccess();
                }
            }
        }

        return data;
    }

    /**
     * Returns the part of msDelay not yet elapsed since the last valid reply, or 0 before any
     * reply or when msDelay is 0; e.g. 60 ms with 25 ms elapsed gives 35.
     */
    protected long computeDelay(long msDelay){
        long delay = 0;
        if(m_lastReceivedPacketTm != 0)
            if(msDelay != 0){
                long sinceLast = SysTime.now() - m_lastReceivedPacketTm;
                if(msDelay > sinceLast)
                    delay = msDelay - sinceLast;
            }

        return delay;
    }

    public byte[] sendAndRecv(byte[] data, int timeout) throws PacketSizeTooBigException{
        //sincronizzo la send
        synchronized (m_connection) {
            // The lock also covers recv, so another caller cannot send between this request and
            // its reply.
            waitToSend();
            send(data);
            return recv(timeout);
        }
    }

    public int getLastError(){
        int err = 0;

        // Without a connection the last error reads as 0.
        if(m_connection != null)
            err = m_connection.getStats().getLastError();

        return err;
    }

    public byte[] recvBlock(int rdLen, long timeout){
        // E.g. rdLen 5000 reads at most 2048 bytes.
        rdLen = rdLen < BLOCK_SIZE ? rdLen : BLOCK_SIZE;

        return readChunk(rdLen, timeout);
    }

    private void waitToSend(){
        // E.g. a reply received 40 ms ago makes this sleep 85 ms before sending.
        long diff = SysTime.now() - m_lastReceivedPacketTm;
        if(diff < RS485_STD_TIMEOUT_MS)
            sleepMs(RS485_STD_TIMEOUT_MS - diff);
    }

    /**
     * No reply is read here, so the timestamp is not updated by this call.
     */
    public void sendOnly(byte[] data) {
        //sincronizzo la send
        synchronized (m_connection) {
            waitToSend();
            send(data);
        }
    }

    /**
     * Called only on packets shorter than the minimum, to log a possible error response.
     */
    protected abstract void checkError(byte[] data);

    public byte[] createWriteSingleRegisterCommand(int slaveId, int addr, int value){
        // The single value is wrapped in a one-element array for the shared builder.
        return createWriteRegisterCommand(slaveId, FUNCTION_PRESET_SINGLE_REGISTERS, addr, new int[]{value});
    }

    public byte[] createWriteMultipleRegisterCommand(int slaveId, int addr, int[] values){
        return createWriteRegisterCommand(slaveId, FUNCTION_PRESET_MULTIPLE_REGISTERS, addr, values);
    }

    public byte[] createReadDiscreteRegisterCommand(int slaveId, int addr, int numRegs){
        return createReadRegisterCommand(slaveId, FUNCTION_READ_DISCRETE_REGISTERS, addr, numRegs);
    }

    public byte[] createReadInputRegisterCommand(int slaveId, int addr, int numRegs){
        return createReadRegisterCommand(slaveId, FUNCTION_READ_INPUT_REGISTERS, addr, numRegs);
    }

    public byte[] createReadHoldingRegisterCommand(int slaveId, int addr, int numRegs){
        return createReadRegisterCommand(slaveId, FUNCTION_READ_HOLDING_REGISTERS, addr, numRegs);
    }

    protected abstract byte[] createReadRegisterCommand(int slaveId, int command, int addr, int numRegs);
    protected abstract byte[] createWriteRegisterCommand(int slaveId, int command, int addr, int[] values);
    public abstract int[] parse(byte[] data);

}
