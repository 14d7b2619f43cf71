/*
 * Reads a heat meter over Modbus RTU in four input-register requests. parse decodes the reply for
 * request position comNum. Replies 0 and 1 store raw floats in m_data, and reply 2 rescales those
 * stored values in place using unit codes read from the device. The order of calls therefore
 * matters: replies 0 and 1 must be parsed before reply 2 in each poll, and parsing reply 2 again
 * without fresh values scales them a second time. initData marks slots 8 to 13 unavailable.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class KamstrupMultical403 extends GenericHeatMeter {

    private static final int NUM_OF_COMMANDS = 4;

    private static final int COMMAND_1_ADDRESS = 0x0000;
    /**
     * 26 registers, 0x0000 to 0x0019, cover every live-value address below, up to the energy cool
     * pair at 0x0018 and 0x0019.
     */
    private static final int COMMAND_1_LENGTH = 26;

    private static final int COMMAND_2_ADDRESS = 0x0034;
    private static final int COMMAND_2_LENGTH = 4;

    private static final int COMMAND_3_ADDRESS = 0x0052;
    /**
     * 28 registers from 0x0052 end at 0x006D, which is enough for the volume unit at 0x006C,
     * offset 26.
     */
    private static final int COMMAND_3_LENGTH = 28;

    private static final int COMMAND_4_ADDRESS = 0x0091;
    private static final int COMMAND_4_LENGTH = 2;

    /**
     * These are absolute register addresses. getFloatData subtracts the start address of the
     * request that read them to find the index in regs.
     */
    private static final int MB_ADDR_VOLUME_FLOW = 0x0000;
    private static final int MB_ADDR_POWER = 0x0004;
    private static final int MB_ADDR_FLOW_TEMP = 0x0006;
    private static final int MB_ADDR_RETURN_TEMP = 0x0008;
    private static final int MB_ADDR_ENERGY_HEAT = 0x0014;
    private static final int MB_ADDR_ENERGY_COOL = 0x0018;

    private static final int MB_ADDR_VOLUME = 0x0034;

    private static final int MB_ADDR_METER_ID = 0x0091;

    /**
     * These are the addresses of the unit codes read by the third request. Case 2 of parse indexes
     * regs by each address's offset from 0x0052.
     */
    private static final int MB_ADDR_VOLUME_FLOW_UNIT = 0x0052;
    private static final int MB_ADDR_POWER_UNIT = 0x0054;
    private static final int MB_ADDR_FLOW_TEMP_UNIT = 0x0055;
    private static final int MB_ADDR_RETURN_TEMP_UNIT = 0x0056;
    private static final int MB_ADDR_ENERGY_HEAT_UNIT = 0x005C;
    private static final int MB_ADDR_ENERGY_COOL_UNIT = 0x005E;
    private static final int MB_ADDR_VOLUME_UNIT = 0x006c;

    public KamstrupMultical403(int virtualAddress, int address, UUID uuid,
        String description, BaseDevice parent)
    {
        super(virtualAddress, address, uuid, "kam403modbus",
              7, 2, description, parent);

    }

    @Override
    protected void initData() {
        super.initData();
        m_data[11].setUnavailable();
        m_data[12].setUnavailable();
        m_data[13].setUnavailable();
        m_data[8].setUnavailable();
        m_data[9].setUnavailable();
        m_data[10].setUnavailable();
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

        switch(comNum) {
            case 0:
                //<param name="Energy Heat" unit="Wh" type="long"/>
                //<param name="Energy Cold" unit="Wh" type="long"/>
                //<param name="Volume Flow" unit="m3/h" type="long"/>
                //<param name="Power" unit="W" type="long"/>
                //<param name="Flow Temperature" unit="C" type="float"/>
                //<param name="Return Temperature" unit="C" type="float"/>
                //<param name="Temperature Difference" unit="K" type="float"/>
                m_data[4].setFloatValue(getFloatData(regs, MB_ADDR_VOLUME_FLOW, 0));
                m_data[3].setFloatValue(getFloatData(regs, MB_ADDR_POWER, 0));
                m_data[5].setFloatValue(getFloatData(regs, MB_ADDR_FLOW_TEMP, 0));
                m_data[6].setFloatValue(getFloatData(regs, MB_ADDR_RETURN_TEMP, 0));

                m_data[0].setFloatValue(getFloatData(regs, MB_ADDR_ENERGY_HEAT, 0));
                m_data[1].setFloatValue(getFloatData(regs, MB_ADDR_ENERGY_COOL, 0));

                // Slot 7 is the flow temperature minus the return temperature just written; for
                // example, 65.0 minus 40.0 gives 25.0.
                m_data[7].setFloatValue(m_data[5].getValue().floatValue() - m_data[6].getValue().floatValue());
                break;
            case 1:
                //<param name="Volume Value" unit="l" type="long"/>
                m_data[2].setFloatValue(getFloatData(regs, MB_ADDR_VOLUME, MB_ADDR_VOLUME));
                break;
            case 2:
                //<param name="Volume Flow Unit" type="unsigned short"/>
                //<param name="Power Unit" type="unsigned short"/>
                //<param name="Flow Temp Unit" type="unsigned short"/>
                //<param name="Return Temp Unit" type="long"/>
                //<param name="Energy Heat Unit" type="long"/>
                //<param name="Energy Cold Unit" type="long"/>
                //<param name="Volume Unit" type="unsigned short"/>
                m_data[4].setFloatValue(convertVolumeFlow(m_data[4].getValue().floatValue(), regs[0]));
                m_data[3].setFloatValue(convertPower(m_data[3].getValue().floatValue(), regs[2]));
                m_data[0].setFloatValue(convertEnergy(m_data[0].getValue().floatValue(), regs[10]));
                m_data[1].setFloatValue(convertEnergy(m_data[1].getValue().floatValue(), regs[12]));
                m_data[2].setFloatValue(convertVolume(m_data[2].getValue().floatValue(), regs[26]));
                break;
            case 3:
                //<param name="Meter ID" type="long"/>
                m_data[14].setIntValue((int)ModbusProtocol.toLong(new int[]{regs[0], regs[1]}, 0));
                break;
        }
    }

    /**
     * Turns an absolute register address into an index by subtracting baseAddr, then reads that
     * register and the next as one float. For example, 0x0014 with base 0 reads regs[20] and
     * regs[21]. An address outside the reply throws ArrayIndexOutOfBoundsException.
     */
    private float getFloatData(int[] regs, int addr, int baseAddr) {
        return ModbusProtocol.toFloat(
                new int[] { regs[addr - baseAddr], regs[addr - baseAddr + 1]}, 0);
    }

    /**
     * Only unit code 0x0029 changes the value, dividing it by 1000; every other code returns it
     * unchanged.
     */
    private float convertVolumeFlow(float value, int units) {
        float ret;
        switch(units) {
            case 0x0029:
                ret = value / 1000f; break;
            default:
                ret = value;
        }
        return ret;
    }

    /**
     * Only code 0x0027 divides by 1000; any other code leaves the value as it is.
     */
    private float convertVolume(float value, int units) {
        float ret;
        switch(units) {
            case 0x0027:
                ret = value / 1000f; break;
            default:
                ret = value;
        }
        return ret;
    }

    /**
     * Code 0x0015 divides by 1000, 0x0017 multiplies by 1000 and 0x0018 multiplies by 1000000, so
     * 2.5 with 0x0017 becomes 2500.0. Other codes pass the value through.
     */
    private float convertPower(float value, int units) {
        float ret;
        switch(units) {
            case 0x0015:
                ret = value / 1000f; break;
            case 0x0017:
                ret = value * 1000f; break;
            case 0x0018:
                ret = value * 1000000f; break;
            default:
                ret = value;
        }
        return ret;
    }

    /**
     * Code 0x0001 divides by 1000000, 0x0002 divides by 1000 and 0x0004 multiplies by 1000, so
     * 5000000.0 with 0x0001 becomes 5.0. Other codes pass the value through.
     */
    private float convertEnergy(float value, int units) {
        float ret;
        switch(units) {
            case 0x0001:
                ret = value / 1000000f; break;
            case 0x0002:
                ret = value / 1000f; break;
            case 0x0004:
                ret = value * 1000f; break;
            default:
                ret = value;
        }
        return ret;
    }

    public byte[][] getCommands() throws Exception {
        ModbusMasterRtuProtocol proto;

        if(getProtocol() instanceof ModbusMasterRtuProtocol == false) {
            throw new Exception("Invalid protocol");
        }
        proto = (ModbusMasterRtuProtocol)getProtocol();

        // The order of c fixes comNum: parse case 0 answers c[0], and so on through case 3, which
        // answers c[3].
        byte[][] c = new byte[NUM_OF_COMMANDS][];

        c[0] = proto.createReadInputRegisterCommand(m_address, COMMAND_1_ADDRESS, COMMAND_1_LENGTH);
        c[1] = proto.createReadInputRegisterCommand(m_address, COMMAND_2_ADDRESS, COMMAND_2_LENGTH);
        c[2] = proto.createReadInputRegisterCommand(m_address, COMMAND_3_ADDRESS, COMMAND_3_LENGTH);
        c[3] = proto.createReadInputRegisterCommand(m_address, COMMAND_4_ADDRESS, COMMAND_4_LENGTH);

        return c;
    }
}
