package eu.evverix.remotecontrol.ehc602.comm.modbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.log.Logger;

/**
 * RTU framing: slave id, function code, payload and a trailing 2-byte CRC, with no header.
 */
public class ModbusMasterRtuProtocol extends ModbusMasterProtocol{

    /**
     * Six bytes are enough to read the byte count of a read reply or the first part of a write
     * echo.
     */
    protected static final int PKT_RECV_MIN_SIZE_MASTER = 6;

    public ModbusMasterRtuProtocol(Connection conn) {
        super(conn, 0);
    }

    @Override
    protected int getRecvPacketMinSize(){
        return PKT_RECV_MIN_SIZE_MASTER;
    }

    @Override
    protected int computeRecvPacketLength(byte[] data){
        int maxLength = 0;

        switch (data[1]){
            case FUNCTION_READ_HOLDING_REGISTERS:
            case FUNCTION_READ_INPUT_REGISTERS:
            case FUNCTION_READ_DISCRETE_REGISTERS:

                // header (3) + byte count + CRC (2)
                maxLength = 3 + (data[2] & 0x000000FF) + 2;
                break;

            case FUNCTION_PRESET_SINGLE_REGISTERS:
            case FUNCTION_PRESET_MULTIPLE_REGISTERS:
                // A write reply echoes address and quantity/value: 1 + 1 + 2 + 2 + CRC 2 = 8
                // bytes.
                maxLength = 8;
                break;

            default:
                //this should never happen
                maxLength = data.length;
        }

        return maxLength;
    }

    @Override
    protected void checkError(byte[] data) {
        //check if packet is an error packet
        if((data[1] & 0x80) == 0x80){
            byte errCode = data[2];
            Logger.log("Recv error - code : " + errCode, 3);
        }
    }

    /**
     * Returns null for any function code other than the three read codes.
     */
    protected byte[] createReadRegisterCommand(int slaveId, int command, int addr, int numRegs){
        byte[] message = null;

        if(command == FUNCTION_READ_HOLDING_REGISTERS || command == FUNCTION_READ_INPUT_REGISTERS || command == FUNCTION_READ_DISCRETE_REGISTERS){
            // Construct packet: [slaveId(1)] [command(1)] [addr high(1)] [addr low(1)] [n regs high(1)] [n regs low(1)] [CRC(2)]

            message = new byte[1 + 1 + 2 + 2 + 2];

            // Add packet header

            //SlaveId
            message[0] = (byte) slaveId;

            //Command
            message[1] = (byte)command;

            //Packet contents [ADDR] [N REGS]
            message[2] = (byte)((addr >> 8) & 0x000000FF);
            message[3] = (byte)((addr) & 0x000000FF);
            message[4] = (byte)((numRegs >> 8) & 0x000000FF);
            message[5] = (byte)((numRegs) & 0x000000FF);

            //add CRC16
            addCrc(message);
        }

        return message;
    }

    /**
     * Returns null for any function code other than the two write codes. The single-register
     * branch reads only values[0], so the array must not be empty.
     */
    protected byte[] createWriteRegisterCommand(int slaveId, int command, int addr, int[] values) {

        byte[] message = null;

        if(command == FUNCTION_PRESET_MULTIPLE_REGISTERS){
            // Construct packet: [slaveId(1)] [command(1)] [addr high(1)] [addr low(1)] [n regs high(1)]  [n regs low(1)] [n bytes (1)]
            //                      [v1 high (1)] [v1 low (1)] ... [vn high (1)] [vn low (1)] [CRC(2)]

            int len = 1 + 1 + 2 + 2 + 1 + 2*values.length + 2;

            message = new byte[len];

            // Add packet header

            //SlaveId
            message[0] = (byte) slaveId;

            //Command
            message[1] = (byte)command;

            //Packet contents [ADDR] [N REGS] [N BYTES] [v1 high] [v1 low] ... [vn high] [vn low]
            message[2] = (byte)((addr >> 8) & 0x000000FF);
            message[3] = (byte)((addr) & 0x000000FF);
            message[4] = (byte)((values.length >> 8) & 0x000000FF);
            message[5] = (byte)((values.length) & 0x000000FF);
            // The byte count field is one byte, so it is only correct up to 127 values (254
            // bytes).
            message[6] = (byte)((2*values.length) & 0x000000FF);

            for(int i = 0; i < values.length; i++){
                //high byte
                message[7 + 2*i] = (byte)((values[i] >> 8) & 0x000000FF);
                // low byte
                message[7 + 2*i + 1] = (byte)((values[i]) & 0x000000FF);
            }

            //add CRC16
            addCrc(message);
        }
        else if(command == FUNCTION_PRESET_SINGLE_REGISTERS){
            // Construct packet: [slaveId(1)] [command(1)] [addr high(1)] [addr low(1)] [value high(1)] [value low(1)] [CRC(2)]
            message = new byte[1 + 1 + 2 + 2 + 2];

            // Add packet header

            //SlaveId
            message[0] = (byte) slaveId;

            //Command
            message[1] = (byte)command;

            //Packet contents [ADDR] [VALUE]
            message[2] = (byte)((addr >> 8) & 0x000000FF);
            message[3] = (byte)((addr) & 0x000000FF);

            //high byte
            message[4] = (byte)((values[0] >> 8) & 0x000000FF);
            // low byte
            message[5] = (byte)((values[0]) & 0x000000FF);

            //add CRC16
            addCrc(message);
        }

        return message;
    }

    @Override
    public int[] parse(byte[] data) {
        // controllo che il pacchetto sia sufficientemente grande
        if(data == null || data.length < 5)
            return null;

        int[] rep = null;
        int offs = 0;

        if(data[1] == FUNCTION_READ_DISCRETE_REGISTERS){
            // in questo pacchetto ogni byte contiene 8 valori diversi (0/1) per cui devo fare il parsing
            // in maniera differente.

            int regsToRead = data[2] & 0x000000FF;
            // Each byte of the reply carries 8 inputs, so the result has 8 times the byte count.
            // The last byte may contain padding bits.
            rep = new int[8*regsToRead];
            offs = 3;
            for(int i = 0; i < regsToRead; i++){
                for(int bitPos = 0; bitPos < 8; bitPos++){
                    rep[8*i + bitPos] = getBit(data[offs + i], bitPos);
                }
            }
        }
        else{
            // this can be a single write response. in this case the packet content is contatined in bytes 2-5
            // o se e una response a un comando FUNCTION_PRESET_MULTIPLE_REGISTERS

            int regsToRead;

            if(data[1] == FUNCTION_PRESET_SINGLE_REGISTERS || data[1] == FUNCTION_PRESET_MULTIPLE_REGISTERS){
                // A write echo is decoded as two words, address and then value/quantity, taken
                // from bytes 2-5.
                regsToRead = 2;
                offs = 2;
                rep = new int[regsToRead];
            }
            else {
                // Read replies: byte count / 2 registers, taken from byte 3 onward. For example, a
                // byte count of 4 gives 2 registers.
                regsToRead = (data[2] & 0x000000FF)/2;
                offs = 3;
                rep = new int[regsToRead];
            }

            for(int i = 0; i < regsToRead; i++){
                rep[i] = ((data[offs + 2*i] & 0x000000FF) << 8) | (data[offs + 2*i + 1] & 0x000000FF);
            }
        }
        
        return rep;
    }
}
