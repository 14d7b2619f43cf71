/*
 * Reads a heat meter over Modbus RTU through two ten-register input reads, at registers 200 and
 * 234, decoding each register pair as a float into the inherited m_data slots. parse handles
 * comNum 0 or 1, which are the positions getCommands gives the two requests. Both methods throw if
 * the protocol is not a ModbusMasterRtuProtocol. initData marks slots 8 to 14 unavailable, and
 * parse writes none of them.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class IsoilMV311 extends GenericHeatMeter {

    /**
     * Slots 0 and 1 are divided by this value, so a raw 2500000.0 is stored as 2.5.
     */
    private static final float WATT_TO_MW = 1000000f;
    /**
     * Slots 2 and 4 are multiplied by this value, so a raw 3.2 is stored as 32.0.
     */
    private static final float DM3_TO_M3 = 10f;

    public IsoilMV311(int virtualAddress, int address, UUID uuid,
        String description, BaseDevice parent)
    {
        super(virtualAddress, address, uuid, "isoilmv311",
              6, 2, description, parent);

    }

    @Override
    protected void initData() {
        super.initData();
        m_data[14].setUnavailable();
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
                m_data[0].setFloatValue(ModbusProtocol.toFloat(new int[]{regs[0], regs[1]}, 0) / WATT_TO_MW);
                // Offsets 4 and 8 in this reply are registers 204 and 208.
                m_data[1].setFloatValue(ModbusProtocol.toFloat(new int[]{regs[4], regs[5]}, 0) / WATT_TO_MW);
                m_data[2].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[8], regs[9] }, 0) * DM3_TO_M3);
                break;
            case 1:
                // The second reply starts at register 234, so regs[0] here is register 234 and
                // regs[8] is register 242.
                m_data[3].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[0], regs[1] }, 0));
                m_data[4].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[2], regs[3] }, 0) * DM3_TO_M3);
                m_data[5].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[4], regs[5] }, 0));
                m_data[6].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[6], regs[7] }, 0));
                // Slot 7 is read from registers 242 and 243; it is not derived from slots 5 and 6.
                m_data[7].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[8], regs[9] }, 0));
                break;
        }
    }

    public byte[][] getCommands() throws Exception {
        ModbusMasterRtuProtocol proto;

        if(getProtocol() instanceof ModbusMasterRtuProtocol == false) {
            throw new Exception("Invalid protocol");
        }
        proto = (ModbusMasterRtuProtocol)getProtocol();

        byte[][] c = new byte[2][];

        c[0] = proto.createReadInputRegisterCommand(m_address, 200, 10);
        c[1] = proto.createReadInputRegisterCommand(m_address, 234, 10);

        return c;
    }

}
