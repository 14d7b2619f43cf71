package eu.evverix.remotecontrol.ehc602.comm.modbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.log.Logger;

/**
 * Modbus TCP framing: a 6-byte header (transaction id, protocol id, length) is followed by unit id
 * and PDU, with no CRC.
 */
public class ModbusMasterTcpProtocol extends ModbusMasterProtocol{

    protected static final int PKT_TCP_HEADER_SIZE = 6;
    /**
     * The minimum of 10 bytes covers the header, unit id, function code and the first payload
     * bytes.
     */
    protected static final int PKT_RECV_MIN_SIZE_MASTER = PKT_TCP_HEADER_SIZE + 4;

    public ModbusMasterTcpProtocol(Connection conn) {
        super(conn, 1);
    }

    @Override
    protected void checkError(byte[] data) {
        //check if packet is an error packet
        if((data[7] & 0x80) == 0x80){
            byte errCode = data[8];
            Logger.log("Recv error - code : " + errCode, 3);
        }
    }

    @Override
    protected int getRecvPacketMinSize(){
        return PKT_RECV_MIN_SIZE_MASTER;
    }

    protected int computeRecvPacketLength(byte[] data){
        int maxLength = 0;

        switch (data[7]){
            case FUNCTION_READ_HOLDING_REGISTERS:
            case FUNCTION_READ_INPUT_REGISTERS:
            case FUNCTION_READ_DISCRETE_REGISTERS:

                // In case of valid responses, answer size is given by the number of bytes to read
                maxLength = 3 + (data[8] & 0x000000FF) + PKT_TCP_HEADER_SIZE;
                Logger.log("READ: Len to receive: " + maxLength, 0);
                break;

            case FUNCTION_PRESET_SINGLE_REGISTERS:
            case FUNCTION_PRESET_MULTIPLE_REGISTERS:
                // In the case of writing commands, answer size is the fixed echo of the request
                maxLength = 6 + PKT_TCP_HEADER_SIZE;
                Logger.log("PRESET: Len to receive: " + maxLength, 0);
                break;

            default:
                //this should never happen
                maxLength = data.length;
                Logger.log("?: Len to receive: " + maxLength, 2);
        }

        return maxLength;
    }

    @Override
    protected boolean crcCheck(byte[] data){
        return true;
    }

    protected byte[] createReadRegisterCommand(int slaveId, int command, int addr, int numRegs){
        byte[] message = null;

        if(command == FUNCTION_READ_HOLDING_REGISTERS || command == FUNCTION_READ_INPUT_REGISTERS || command == FUNCTION_READ_DISCRETE_REGISTERS){
            // Construct packet: [hi transaction id(1)] [lo transaction id (1)] [hi Modbus protocol id(1)] [lo Modbus protocol id(1)] [hi Modbus length(1)] [lo Modbus length(1)]
            //                   [slaveId(1)] [command(1)] [addr high(1)] [addr low(1)] [n regs high(1)] [n regs low(1)]

            message = new byte[PKT_TCP_HEADER_SIZE + 1 + 1 + 2 + 2];

            // Add TCP header
            message[0] = (byte)((0 >> 8) & 0x000000FF);             // Fixed transaction id
            message[1] = (byte)((1) & 0x000000FF);
            message[2] = (byte)((0 >> 8) & 0x000000FF);             // Hi byte
            message[3] = (byte)((0) & 0x000000FF);                  // Low byte
            // The length field counts the bytes after the header: unit 1 + function 1 + address 2
            // + quantity 2 = 6.
            message[4] = (byte)((6 >> 8) & 0x000000FF);             // Hi byte
            message[5] = (byte)((6) & 0x000000FF);                  // Low byte

            // Add packet header
            //SlaveId
            message[6] = (byte) slaveId;

            //Command
            message[7] = (byte)command;

            //Packet contents [ADDR] [N REGS]
            message[8] = (byte)((addr >> 8) & 0x000000FF);
            message[9] = (byte)((addr) & 0x000000FF);
            message[10] = (byte)((numRegs >> 8) & 0x000000FF);
            message[11] = (byte)((numRegs) & 0x000000FF);

            // No CRC: TCP messages carry none
        }

        return message;
    }

    protected byte[] createWriteRegisterCommand(int slaveId, int command, int addr, int[] values) {

        byte[] message = null;

        if(command == FUNCTION_PRESET_MULTIPLE_REGISTERS){
            // Construct packet: [hi transaction id(1)] [lo transaction id (1)] [hi Modbus protocol id(1)] [lo Modbus protocol id(1)] [hi Modbus length(1)] [lo Modbus length(1)]
            //                   [slaveId(1)] [command(1)] [addr high(1)] [addr low(1)] [n regs high(1)]  [n regs low(1)] [n bytes (1)]
            //                   [v1 high (1)] [v1 low (1)] ... [vn high (1)] [vn low (1)]

            int len = PKT_TCP_HEADER_SIZE + 1 /* slaveId*/ + 1 /* command */ + 2 /* addressStart */ + 2 /* nRegisters */ + 1 /* n of bytes */ + 2*values.length /* Data */ + 0 /* CRC */;

            message = new byte[len];

            // Add TCP header
            int dataLen = len - PKT_TCP_HEADER_SIZE;
            message[0] = (byte)((0 >> 8) & 0x000000FF);
            message[1] = (byte)((1) & 0x000000FF);
            message[2] = (byte)((0 >> 8) & 0x000000FF);
            message[3] = (byte)((0) & 0x000000FF);
            message[4] = (byte)((dataLen >> 8) & 0x000000FF);
            message[5] = (byte)((dataLen) & 0x000000FF);

            // Add packet header

            //SlaveId
            message[6] = (byte) slaveId;

            //Command
            message[7] = (byte)command;

            //Packet contents [ADDR] [N REGS] [N BYTES] [v1 high] [v1 low] ... [vn high] [vn low]
            message[8] = (byte)((addr >> 8) & 0x000000FF);
            message[9] = (byte)((addr) & 0x000000FF);
            message[10] = (byte)((values.length >> 8) & 0x000000FF);
            message[11] = (byte)((values.length) & 0x000000FF);
            message[12] = (byte)((2*values.length) & 0x000000FF);

            for(int i = 0; i < values.length; i++){
                //high byte
                message[13 + 2*i] = (byte)((values[i] >> 8) & 0x000000FF);
                // low byte
                message[13 + 2*i + 1] = (byte)((values[i]) & 0x000000FF);
            }

            // No CRC: TCP messages carry none
        }
        else if(command == FUNCTION_PRESET_SINGLE_REGISTERS){
            // Construct packet: [hi transaction id(1)] [lo transaction id (1)] [hi Modbus protocol id(1)] [lo Modbus protocol id(1)] [hi Modbus length(1)] [lo Modbus length(1)]
            //                   [slaveId(1)] [command(1)] [addr high(1)] [addr low(1)] [value high(1)] [value low(1)]

            message = new byte[PKT_TCP_HEADER_SIZE + 1 + 1 + 2 + 2];

            // Add TCP header
            int dataLen = message.length - PKT_TCP_HEADER_SIZE;
            message[0] = (byte)((0 >> 8) & 0x000000FF);
            message[1] = (byte)((1) & 0x000000FF);
            message[2] = (byte)((0 >> 8) & 0x000000FF);
            message[3] = (byte)((0) & 0x000000FF);
            message[4] = (byte)((dataLen >> 8) & 0x000000FF);
            message[5] = (byte)((dataLen) & 0x000000FF);

            // Add packet header
            //SlaveId
            message[6] = (byte) slaveId;

            //Command
            message[7] = (byte)command;

            //Packet contents [ADDR] [VALUE]
            message[8] = (byte)((addr >> 8) & 0x000000FF);
            message[9] = (byte)((addr) & 0x000000FF);

            //high byte
            message[10] = (byte)((values[0] >> 8) & 0x000000FF);
            // low byte
            message[11] = (byte)((values[0]) & 0x000000FF);

            // No CRC: TCP messages carry none
        }

        return message;
    }

    @Override
    public int[] parse(byte[] data) {
        // controllo che il pacchetto sia sufficientemente grande
        if(data == null || data.length < 11)    // At least first 8 bytes + 3 bytes
            return null;

        int[] rep = null;
        int offs = 0;

        if(data[7] == FUNCTION_READ_DISCRETE_REGISTERS){
            // in questo pacchetto ogni byte contiene 8 valori diversi (0/1) per cui devo fare il parsing
            // in maniera differente.

            int regsToRead = data[8] & 0x000000FF;
            rep = new int[8*regsToRead];
            offs = 9;
            for(int i = 0; i < regsToRead; i++){
                for(int bitPos = 0; bitPos < 8; bitPos++){
                    rep[8*i + bitPos] = getBit(data[offs + i], bitPos);
                }
            }
        }
        else{
            // this can be a single write response. in this case the packet content is contatined in bytes 8-11
            // o se e una response a un comando FUNCTION_PRESET_MULTIPLE_REGISTERS

            int regsToRead;

            if(data[7] == FUNCTION_PRESET_SINGLE_REGISTERS || data[7] == FUNCTION_PRESET_MULTIPLE_REGISTERS){
                regsToRead = 2;
                // Write echoes are decoded as two words starting at byte 8: address, then
                // value/quantity.
                offs = 8;   // 2 bytes for address echo as confirmation
                rep = new int[regsToRead];
            }
            else {
                regsToRead = (data[8] & 0x000000FF)/2;  // Number of returned registers
                offs = 9;   // Skip header up to the byte count
                rep = new int[regsToRead];
            }

            for(int i = 0; i < regsToRead; i++){
                rep[i] = ((data[offs + 2*i] & 0x000000FF) << 8) | (data[offs + 2*i + 1] & 0x000000FF);
            }
        }

        return rep;
    }
}
