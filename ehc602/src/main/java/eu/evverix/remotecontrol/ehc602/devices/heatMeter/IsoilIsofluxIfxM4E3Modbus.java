/*
 * Polls a heat meter over Modbus RTU in three read-input-register requests and spreads the decoded
 * floats, plus one integer, over the inherited m_data slots. getCommands and parse both throw
 * unless the protocol is a ModbusMasterRtuProtocol. parse takes comNum as the position of the
 * answered request in the getCommands array and reads register offsets relative to that request's
 * start. initData marks slots 8, 9, 10 and 13 unavailable, and these are exactly the slots that no
 * case of parse writes.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class IsoilIsofluxIfxM4E3Modbus extends GenericHeatMeter {

    public IsoilIsofluxIfxM4E3Modbus(int virtualAddress, int address, UUID uuid,
        String description, BaseDevice parent)
    {
        super(virtualAddress, address, uuid, "isofluxm4modbus",
              6, 2, description, parent);

    }

    @Override
    protected void initData() {
        super.initData();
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

        // A null from the protocol parser becomes an exception, so a bad reply updates no slot.
        int[] regs = ((ModbusMasterRtuProtocol)getProtocol()).parse(data);
        if(regs == null) {
            throw new Exception("Invalid response");
        }

        switch(comNum) {
            case 0:
                //<param name="Energy Heat" unit="kWh" type="float"/>
                //<param name="Energy Cold" unit="kWh" type="float"/>
                m_data[0].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[5], regs[6] }, 0));
                m_data[1].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[12], regs[13] }, 0));
                break;
            // Request 1 starts at register 28, so regs[19] here is register 47.
            case 1:
                m_data[2].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[5], regs[6] }, 0));
                m_data[11].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[12], regs[13] }, 0));
                m_data[12].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[19], regs[20] }, 0));
                break;
            case 2:
                //<param name="Power" unit="MW" type="float"/>
                //<param name="Volume Flow" unit="m3/h" type="float"/>
                //<param name="Flow Temperature" unit="C" type="float"/>
                //<param name="Return Temperature" unit="C" type="float"/>
                //<param name="Temperature Difference" unit="K" type="float"/>
                //<param name="Heat Meter Serial Number" type="long"/>
                m_data[3].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[5], regs[6] }, 0));
                m_data[4].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[12], regs[13] }, 0));
                m_data[5].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[16], regs[17] }, 0));
                m_data[6].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[20], regs[21] }, 0));
                // Slot 7 is read from the device at register 49 + 24 = 73; it is not computed from
                // slots 5 and 6.
                m_data[7].setFloatValue(ModbusProtocol.toFloat(new int[] { regs[24], regs[25] }, 0));
                // The two registers form a long, and the cast keeps only its low 32 bits, which
                // setIntValue stores in slot 14.
                m_data[14].setIntValue((int)ModbusProtocol.toLong(new int[] { regs[26], regs[27] }, 0));
                break;
                
        }
    }

    public byte[][] getCommands() throws Exception {
        ModbusMasterRtuProtocol proto;

        if(getProtocol() instanceof ModbusMasterRtuProtocol == false) {
            throw new Exception("Invalid protocol");
        }
        proto = (ModbusMasterRtuProtocol)getProtocol();

        byte[][] c = new byte[3][];

        // Each length covers the highest offset its parse case reads: 14 covers regs[13], 21
        // covers regs[20] and 28 covers regs[27]. The array order is the comNum order that parse's
        // switch follows.
        c[0] = proto.createReadInputRegisterCommand(m_address, 0, 14);
        c[1] = proto.createReadInputRegisterCommand(m_address, 28, 21);
        c[2] = proto.createReadInputRegisterCommand(m_address, 49, 28);

        return c;
    }
}
