package eu.evverix.remotecontrol.ehc602.comm.modbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

/**
 * RTU master variant for YLC devices. It adds a configurable gap after the last reply on serial
 * links and accepts read replies larger than 125 registers.
 */
public class ModbusMasterRtuProtocolYLC extends ModbusMasterRtuProtocol implements YlcControlInterface {

    //il delay per il controllare i YLC, qualche ms di piu
    private long m_delay = 60;

    public ModbusMasterRtuProtocolYLC(Connection conn) {
        super(conn);
    }

    public byte[] sendAndRecv(byte[] data, int timeout) throws PacketSizeTooBigException{
        //sincronizzo la send
        synchronized (m_connection){
            long ylcDelay = m_delay;
            if(m_connection instanceof SocketConnection)//if I am on LAN, I must not introduce any delay
                ylcDelay = 0;

            byte[] rep = null;
            // Serial links wait m_delay ms after the last good reply; socket connections use 0, so
            // they do not wait.
            long delay = computeDelay(ylcDelay);
            if(delay > 0){
                sleepMs(delay);
            }

            // Stale bytes are discarded so the reply is not misaligned with earlier traffic.
            clearRecvBuffer();
            send(data);
            if(data[1] == FUNCTION_READ_HOLDING_REGISTERS || data[1] == FUNCTION_READ_INPUT_REGISTERS) {
                int nRegs = ModbusUtility.toInt(data[4],data[5]);
                // Reads of more than 125 registers skip length detection and read a fixed length
                // directly.
                if(nRegs > 125){ //nRegs is the # of 2-byte registers
                    // Tipically the max number of 2-byte registers contained in a Modbus protocol read response is 125 (=> 250 bytes)
                    // We must use a different timeout for the case when big packets are read
                    int len = 3 + 2*nRegs + 2;
                    if(len > MAX_SINGLE_RESPONSE_SIZE) {       // In this case we should make the master read packets in blocks
                        Logger.log("Out-of-standard and big packet len to read: " + len, 1);
                        throw new PacketSizeTooBigException(len);
                    }
                    // Timeout grows by 2 ms per expected byte. For example, 405 bytes adds 810 ms.
                    int realTimeout = 2 * len + timeout;   // We must increase the timeout for big packets
                    Logger.log("Out-of-standard packet len to read: " + len, 1);
                    rep = recv(len, realTimeout);
                }
                else{
                    rep = recv(timeout);
                }
            }
            else{
                rep = recv(timeout);
            }
            return rep;
        }
    }

    @Override
    public void sendOnly(byte[] data) {
        // The sleep here happens outside the lock and always uses the full m_delay, not the time
        // left since the last reply.
        long ylcDelay = m_delay;
        if(m_connection instanceof SocketConnection)//if I am on LAN, I must not introduce any delay
            ylcDelay = 0;

        if(ylcDelay > 0){
            sleepMs(ylcDelay);
        }

        //sincronizzo la send
        synchronized (m_connection){
            send(data);
        }
    }

    /**
     * Fixed-length receive used for oversized reads. It returns null on timeout or CRC failure and
     * does not update the stats.
     */
    protected byte[] recv(int recvLen, int timeout){
        byte[] appo = readChunk(recvLen, timeout);

        if(appo != null){
            if(!crcCheck(appo)){
                Logger.log("Recv " + appo.length + "bytes from " + m_connection.getPortName() +
                        " but CRC failed!", 3);
                Logger.log("Data: " + trace(appo), 0);
                appo = null;
            }
            else{
                Logger.log("Recv " + appo.length + "bytes from " + m_connection.getPortName(), 0);
                Logger.log("Data: " + trace(appo), 0);
                m_lastReceivedPacketTm = SysTime.now();
            }
        }

        return appo;
    }

    public int[] parse(byte[] data) {
        if(data == null || data.length < 5)
            return null;

        int[] rep = null;
        int offs = 0;

        // this can be a single write response. in this case the packet content is contatined in bytes 2-5
        // o se e una response a un comando FUNCTION_PRESET_MULTIPLE_REGISTERS

        int regsToRead;

        if(data[1] == FUNCTION_PRESET_SINGLE_REGISTERS || data[1] == FUNCTION_PRESET_MULTIPLE_REGISTERS){
            regsToRead = 2;
            offs = 2;
            rep = new int[regsToRead];
        }
        else if(data[1] == FUNCTION_READ_DISCRETE_REGISTERS){ // read discrete inputs: one bit per input, as the parent decodes them
            return super.parse(data);
        }
        else {
            // The register count comes from the actual frame length rather than the one-byte byte
            // count, which cannot express more than 255 bytes. For example, a 405-byte frame gives
            // 200 registers.
            regsToRead = (data.length - 5) / 2;  // Number of returned registers
            offs = 3;   // Skip header (slave id, function, byte count)
            rep = new int[regsToRead];
        }

        for(int i = 0; i < regsToRead; i++){
            rep[i] = ((data[offs + 2*i] & 0x000000FF) << 8) | (data[offs + 2*i + 1] & 0x000000FF);
        }

        return rep;
    }

    @Override
    public void setDelay(int msDelay){
        m_delay = msDelay;
    }

    @Override
    public void resetDelay(){
        m_delay = SystemPropertiesHelper.getYlcDelay();
    }
}
