/*
 * Reads a three-phase meter in three holding-register steps using fixed scale factors, so no
 * multiplier has to be read first. getCommands and parse share step numbers. Each reply fills its
 * group of slots with register pairs divided by 1000 or by the fixed scales. Values whose flag
 * register reads 1 are negated, and one slot is derived from two others already set. initData
 * flags the slots that no step writes.
 */
package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class ImeContoD4Pd extends GenericEmrThreePhase {

    /**
     * Fixed divisors. Nothing in this class changes them, so powers and energies are always
     * divided by 100.
     */
    private float powerScale = 100.0f;
    private float energyScale = 100.0f;

    public ImeContoD4Pd(final int virtualAddress, final int address, final UUID uuid, final String description,
                        final BaseDevice parent) {
        super(virtualAddress, address, uuid, "contod4pd", 7, 0, description, parent);
    }

    @Override
    protected void initData() {
        // The flags below cover slots 6–8 and 16–18, the only slots in 0–21 that no parse step
        // writes.
        super.initData();

        // Mark unread values and tariff data as unavailable
        m_data[6].setUnavailable();
        m_data[7].setUnavailable();
        m_data[8].setUnavailable();
        m_data[16].setUnavailable();
        m_data[17].setUnavailable();
        m_data[18].setUnavailable();
        setTariffDataUnavailable();
    }

    @Override
    public void parse(final int step, final byte[] reg) throws Exception {
        // A reply that cannot be decoded ends the step with an exception and leaves every slot
        // unchanged.
        final int[] data = getProtocol().parse(reg);
        if (data == null) {
            throw new Exception("Invalid response");
        }
        switch (step) {
            case 0: // Currents
                // The read starts at 0x1006 and uses registers 0–5 and 8–13, skipping 6 and 7.
                // Each pair is divided by 1000, so 230500 gives 230.5.
                m_data[3].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[0], data[1]},
                        0) / 1000);
                m_data[4].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[2], data[3]},
                        0) / 1000);
                m_data[5].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[4], data[5]},
                        0) / 1000);
                m_data[0].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[8], data[9]},
                        0) / 1000);
                m_data[1].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[10], data[11]},
                        0) / 1000);
                m_data[2].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[12], data[13]},
                        0) / 1000);
                break;
            case 1: // Powers second part
                m_data[9].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[0], data[1]},
                        0) / powerScale);
                m_data[10].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[2], data[3]},
                        0) / powerScale);
                m_data[11].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[4], data[5]},
                        0) / powerScale);
                // Energies are divided by energyScale: a combined 123456 gives 1234.56.
                m_data[13].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[8], data[9]},
                        0) / energyScale);
                m_data[14].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[10], data[11]},
                        0) / energyScale);
                // Placed after slots 13 and 14 are set, so it combines this reply's values.
                m_data[15].setFloatValue((float) computeApparentEnergy(m_data[13].getValue().floatValue(),
                        m_data[14].getValue().floatValue()));
                // A signed single register at offset 16, the last of the 17 read, divided by 100.
                m_data[12].setFloatValue((float) ModbusProtocol.twosToSignedInt(
                        data[16]) / 100);

                // A flag register equal to 1 negates the scaled value of slot 9 or 10; any other
                // value keeps the sign as read.
                if (data[6] == 1) {
                    m_data[9].setFloatValue(-m_data[9].getValue().floatValue());
                }
                if (data[7] == 1) {
                    m_data[10].setFloatValue(-m_data[10].getValue().floatValue());
                }
                break;
            case 2: // Reactive Powers
                m_data[19].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[0], data[1]},
                        0) / powerScale);
                m_data[20].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[2], data[3]},
                        0) / powerScale);
                m_data[21].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[4], data[5]},
                        0) / powerScale);

                // Registers 6–8 carry one flag each for slots 19–21.
                if (data[6] == 1) {
                    m_data[19].setFloatValue(-m_data[19].getValue().floatValue());
                }
                if (data[7] == 1) {
                    m_data[20].setFloatValue(-m_data[20].getValue().floatValue());
                }
                if (data[8] == 1) {
                    m_data[21].setFloatValue(-m_data[21].getValue().floatValue());
                }
                break;
        }
    }

    @Override
    public byte[][] getCommands() throws Exception {
        // Each index is the step passed to parse. Each register count is the smallest that reaches
        // the highest offset its case reads: 13, 16 and 8.
        byte[][] steps = new byte[3][];

        steps[0] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1006,
                14); // Currents
        steps[1] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1014,
                17); // Powers second part
        steps[2] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x102C,
                9); // Reactive Powers

        return steps;
    }

}
