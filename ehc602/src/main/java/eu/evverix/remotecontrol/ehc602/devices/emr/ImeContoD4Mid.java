/*
 * Reads a three-phase meter in four holding-register steps whose scaling depends on two
 * multipliers read from the device itself. Step 0 stores kta and ktv in fields that persist
 * between calls. Every later parse call derives a power divisor and an energy multiplier from
 * their product before it decodes its reply. Steps 1 to 3 fill current, power, energy and
 * reactive-power slots, flip signs where a flag register reads 1, and derive one slot with
 * computeApparentEnergy. initData flags the slots that no step writes as unavailable.
 */
package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class ImeContoD4Mid extends GenericEmrThreePhase {

    /**
     * Set from the step 0 reply and kept between parse calls. Both start at 1, so any scaling done
     * before the first step 0 reply uses a product of 1.
     */
    private int kta = 1;
    private int ktv = 1;

    public ImeContoD4Mid(final int virtualAddress, final int address, final UUID uuid, final String description,
                         final BaseDevice parent) {
        super(virtualAddress, address, uuid, "mfd548v1", 7, 0, description, parent);
    }

    @Override
    protected void initData() {
        // The parent sets up the slots first. The flags below cover slots 6–8 and 16–18, the only
        // slots in 0–21 that no parse step writes.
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
        final int[] data = getProtocol().parse(reg);
        if (data == null) {
            throw new Exception("Risposta non valida");
        }
        // The factors are worked out on every call from kta and ktv as they stood before this
        // reply, so a step 0 reply only affects later steps. For example, kta 50 and ktv 4 give
        // ktt 200: powers are divided by 100 and energies multiplied by 1.0.
        float energyFactor = 1.0f, powerFactor = 1.0f;

        int ktt = kta * ktv;

        if (ktt < 6000) {
            powerFactor = 100f;
        }

        // A ktt below 10 gives 0.01, and each tenfold band up to 100000 raises the factor tenfold;
        // 100000 and above gives 1000.
        if (ktt < 10) {
            energyFactor = 0.01f;
        } else if (ktt < 100) {
            energyFactor = 0.1f;
        } else if (ktt < 1000) {
            energyFactor = 1.0f;
        } else if (ktt < 10000) {
            energyFactor = 10.0f;
        } else if (ktt < 100000) {
            energyFactor = 100.0f;
        } else {
            energyFactor = 1000.0f;
        }

        switch (step) {
            case 0: // KTA e KTV
                kta = (data[0]);
                // Integer division drops the remainder: a raw 45 gives ktv 4. Any raw value below
                // 10 gives 0, which makes ktt 0 and selects the smallest factors.
                ktv = (data[1]) / 10;
                break;
            case 1: // Correnti
                // Of the twenty registers read, only 6–11 and 14–19 are used. Each pair is divided
                // by 1000, so 230500 becomes 230.5.
                m_data[3].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[6], data[7]}, 0) / 1000);
                m_data[4].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[8], data[9]}, 0) / 1000);
                m_data[5].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[10], data[11]}, 0) / 1000);
                m_data[0].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[14], data[15]}, 0) / 1000);
                m_data[1].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[16], data[17]}, 0) / 1000);
                m_data[2].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[18], data[19]}, 0) / 1000);
                break;
            case 2: // Potenze
                m_data[9].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[0], data[1]}, 0) / powerFactor);
                m_data[10].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[2], data[3]}, 0) / powerFactor);
                m_data[11].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[4], data[5]}, 0) / powerFactor);
                // Energies are multiplied by the factor chosen from ktt, while powers above are
                // divided.
                m_data[14].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[10], data[11]}, 0) * energyFactor);
                m_data[13].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[12], data[13]}, 0) * energyFactor);
                // A signed single register divided by 100: a converted -87 becomes -0.87.
                m_data[12].setFloatValue((float) ModbusProtocol.twosToSignedInt(data[16]) / 100);
                // This must follow the assignments to slots 13 and 14 so that it uses values from
                // this reply.
                m_data[15].setFloatValue((float) computeApparentEnergy(m_data[13].getValue().floatValue(),
                        m_data[14].getValue().floatValue()));

                // A register 6 or 7 equal to 1 negates slot 9 or 10 after scaling; any other value
                // leaves the sign as read.
                if (data[6] == 1) {
                    m_data[9].setFloatValue(0 - m_data[9].getValue().floatValue());
                }
                if (data[7] == 1) {
                    m_data[10].setFloatValue(0 - m_data[10].getValue().floatValue());
                }
                break;
            case 3: // Potenze reattive
                m_data[19].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[0], data[1]}, 0) / powerFactor);
                m_data[20].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[2], data[3]}, 0) / powerFactor);
                m_data[21].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[4], data[5]}, 0) / powerFactor);
                // Registers 6–8 each hold one flag for slots 19–21, applied the same way.
                if (data[6] == 1) {
                    m_data[19].setFloatValue(0 - m_data[19].getValue().floatValue());
                }
                if (data[7] == 1) {
                    m_data[20].setFloatValue(0 - m_data[20].getValue().floatValue());
                }
                if (data[8] == 1) {
                    m_data[21].setFloatValue(0 - m_data[21].getValue().floatValue());
                }
                break;
        }
    }

    @Override
    public byte[][] getCommands() throws Exception {
        // Step 0 comes first so that kta and ktv are refreshed before the power replies of the
        // same cycle are scaled. Each array index is the step number that parse receives.
        byte[][] steps = new byte[4][];

        steps[0] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1200, 2); // Kta e Ktv
        steps[1] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1000, 20); // Correnti
        steps[2] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1014, 19); // Potenze
        steps[3] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x102C, 9); // Potenze reattive

        return steps;
    }

}
