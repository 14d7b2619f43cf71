/*
 * Reads a heat meter over Modbus RTU. getCommands builds two read-input-register requests, and
 * parse decodes the reply to the request at position comNum into the inherited m_data slots. Both
 * methods throw if the protocol is not a ModbusMasterRtuProtocol. initData marks as unavailable
 * the slots that parse never writes; parse writes only slots 0 and 3 to 7.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class IsoilIFxF100 extends GenericHeatMeter
{
    private static final int NUM_OF_COMMANDS = 2;

    private static final int COMMAND_1_ADDRESS = 0x2004;
    /**
     * 22 registers cover every offset that case 0 of parse reads, up to regs[21].
     */
    private static final int COMMAND_1_LENGTH = 22;

    private static final int COMMAND_2_ADDRESS = 0x205C;
    private static final int COMMAND_2_LENGTH = 2;

    public IsoilIFxF100(int virtualAddress, int address, UUID uuid,
        String description, BaseDevice parent)
    {
        super(virtualAddress, address, uuid, "ifxf100",
              7, 2, description, parent);
    }

    @Override
    protected void initData() {
        super.initData();
        m_data[1].setUnavailable();
        m_data[2].setUnavailable();
        m_data[11].setUnavailable();
        m_data[12].setUnavailable();
        m_data[13].setUnavailable();
        m_data[8].setUnavailable();
        m_data[9].setUnavailable();
        m_data[10].setUnavailable();
        m_data[14].setUnavailable();
    }

    public void parse(int comNum, byte[] data) throws Exception {
        Object ret = null;

        if(getProtocol() instanceof ModbusMasterRtuProtocol == false) {
            throw new Exception("Invalid protocol");
        }

        int[] regs = ((ModbusMasterRtuProtocol)getProtocol()).parse(data);
        if(regs == null) {
            throw new Exception("Invalid response");
        }

        // Offsets are relative to the request's start address, so regs[18] in case 0 is register
        // 0x2004 + 18 = 0x2016. A comNum with no case leaves every slot untouched and throws
        // nothing.
        switch(comNum) {
            case 0:
                // Each value joins two consecutive registers into one float. Slot 4 is multiplied
                // by 3600, so a raw 0.5 becomes 1800.0, and slot 3 is divided by 1000.
                m_data[4].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[0], regs[1] }, 0) * 3600f);
                m_data[3].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[12], regs[13] }, 0) / 1000f);

                //<param name="Flow Temperature" unit="C" type="float"/>
                m_data[5].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[18], regs[19] }, 0));
                //<param name="Return Temperature" unit="C" type="float"/>
                m_data[6].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[20], regs[21] }, 0));
                // Slot 7 is derived, not read: flow 70.0 and return 50.0 give 20.0. It must follow
                // the two writes above so that it uses this reply's temperatures.
                m_data[7].setFloatValue(m_data[5].getValue().floatValue() - m_data[6].getValue().floatValue());
                break;
            case 1:
                // The second request reads only two registers at 0x205C, so its float sits at
                // regs[0] and regs[1]. A raw 12345.0 is stored as 12.345.
                m_data[0].setFloatValue(ModbusProtocol.toFloat(new int[]{regs[0], regs[1]}, 0) / 1000f);
                break;
        }
    }

    public byte[][] getCommands() throws Exception {
        ModbusMasterRtuProtocol proto;

        if(getProtocol() instanceof ModbusMasterRtuProtocol == false) {
            throw new Exception("Invalid protocol");
        }
        proto = (ModbusMasterRtuProtocol)getProtocol();

        byte[][] c = new byte[NUM_OF_COMMANDS][];

        c[0] = proto.createReadInputRegisterCommand(m_address, COMMAND_1_ADDRESS, COMMAND_1_LENGTH);
        c[1] = proto.createReadInputRegisterCommand(m_address, COMMAND_2_ADDRESS, COMMAND_2_LENGTH);

        return c;
    }

}
