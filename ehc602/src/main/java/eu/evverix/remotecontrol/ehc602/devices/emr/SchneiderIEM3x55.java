/*
 * Polls a three-phase meter over Modbus and stores its readings in the inherited m_data points.
 * getCommands builds four holding-register reads. parse decodes a reply by idData, and its cases 0
 * to 3 read offsets that fit within the register count of the command at the same index. initData
 * marks the points that no case fills as unavailable.
 */
package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class SchneiderIEM3x55 extends GenericEmrThreePhase {

    public SchneiderIEM3x55(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent)
    {
        super(virtualAddress, address, uuid, "iem3x55", 7, 2, description, parent);
    }

    @Override
    protected void initData()
    {
        super.initData();

        // No parse case writes points 6, 7 or 8, so they are marked unavailable once the parent's
        // initialization has run.
        m_data[6].setUnavailable();
        m_data[7].setUnavailable();
        m_data[8].setUnavailable();

        setTariffDataUnavailable();
    }

    @Override
    public void parse(int idData, byte[] data) throws Exception
    {
        // A null parse result becomes an exception, so every point is left untouched.
        int[] values = getProtocol().parse(data);

        if(values == null)
        {
            throw new Exception("Risposta non valida");
        }

        switch(idData)
        {
            case 0:
                // Each point joins two consecutive registers: points 3 to 5 use the first six
                // registers of the 26-register block, and points 0 to 2 use its last six.
                m_data[3].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0));
                m_data[4].setFloatValue(ModbusProtocol.toLong(new int[] {values[2], values[3]}, 0));
                m_data[5].setFloatValue(ModbusProtocol.toLong(new int[] {values[4], values[5]}, 0));

                m_data[0].setFloatValue(ModbusProtocol.toLong(new int[] {values[20], values[21]}, 0));
                m_data[1].setFloatValue(ModbusProtocol.toLong(new int[] {values[22], values[23]}, 0));
                m_data[2].setFloatValue(ModbusProtocol.toLong(new int[] {values[24], values[25]}, 0));
                break;
            case 1:
                m_data[19].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0));
                m_data[20].setFloatValue(ModbusProtocol.toLong(new int[] {values[2], values[3]}, 0));
                m_data[21].setFloatValue(ModbusProtocol.toLong(new int[] {values[4], values[5]}, 0));
                // Points 9, 10 and 11 read pairs that are eight registers apart, at offsets 6, 14
                // and 22.
                m_data[9].setFloatValue(ModbusProtocol.toLong(new int[] {values[6], values[7]}, 0));
                m_data[10].setFloatValue(ModbusProtocol.toLong(new int[] {values[14], values[15]}, 0));
                m_data[11].setFloatValue(ModbusProtocol.toLong(new int[] {values[22], values[23]}, 0));
                break;
            case 2:
                m_data[12].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0));
                break;
            case 3:
                // Four registers form each value, which is divided by 1000 as a float, so a raw
                // 123456 is stored as 123.456.
                m_data[13].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1], values[2], values[3]}, 0) / 1000.0f);
                m_data[14].setFloatValue(ModbusProtocol.toLong(new int[] {values[16], values[17], values[18], values[19]}, 0) / 1000.0f);
                // Point 15 is computed from points 13 and 14 as read back from m_data, so those
                // two must be set first; point 18 likewise needs 16 and 17.
                m_data[15].setFloatValue((float) computeApparentEnergy(m_data[13].getValue().floatValue(), m_data[14].getValue().floatValue()));
                m_data[16].setFloatValue(ModbusProtocol.toLong(new int[] {values[4], values[5], values[6], values[7]}, 0) / 1000.0f);
                m_data[17].setFloatValue(ModbusProtocol.toLong(new int[] {values[20], values[21], values[22], values[23]}, 0) / 1000.0f);
                m_data[18].setFloatValue((float) computeApparentEnergy(m_data[16].getValue().floatValue(), m_data[17].getValue().floatValue()));
                break;
            default:
                break;
        }
    }

    @Override
    public byte[][] getCommands() throws Exception {
        byte[][] cmds = new byte[4][];

        // Any change to a start address or count here must be matched by the offsets that parse
        // reads for that idData.
        cmds[0] = getProtocol().createReadHoldingRegisterCommand(m_address, 2999, 26);
        cmds[1] = getProtocol().createReadHoldingRegisterCommand(m_address, 3053, 24);
        cmds[2] = getProtocol().createReadHoldingRegisterCommand(m_address, 3083, 2);
        cmds[3] = getProtocol().createReadHoldingRegisterCommand(m_address, 3203, 24);

        return cmds;
    }
}
