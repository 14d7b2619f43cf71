/*
 * Reads a three-phase meter in eight steps that mix writes of a map selector with reads, scaling
 * powers and energies by multipliers the meter reports. The selector register is set to 1 before
 * the reads of steps 1 to 4, set to 0 before the input-register read of step 6, and set back to 1
 * at the end. Step 1 stores kta and ktv. Their product drives the power divisor and energy
 * multiplier that every later parse call works out before decoding. Write steps store nothing; the
 * other steps fill current, power, reactive-power and energy slots, with sign flags and one
 * derived slot.
 */
package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class ImeContoD4PtMidNew extends GenericEmrThreePhase {

    /**
     * Set from the step 1 reply and kept across calls; both start at 1 until that reply arrives.
     */
    private int kta = 1;
    private int ktv = 1;

    /**
     * These match the values written to register 0 by steps 0, 5 and 7.
     */
    private final static int STANDARD_MAP = 0;
    private final static int BASIC_MAP = 1;

    public ImeContoD4PtMidNew(final int virtualAddress, final int address, final UUID uuid, final String description,
                              final BaseDevice parent) {
        super(virtualAddress, address, uuid, "mfd548v2", 7, 0, description, parent);
    }

    @Override
    protected void initData() {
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

        // Computed from kta and ktv as they stood before this reply, so scaling in steps 3, 4 and
        // 6 depends on step 1 having been parsed earlier in the cycle.
        float energyFactor = 1.0f, powerFactor = 1.0f, energyExpFactor = 1.0f;

        int ktt = kta * ktv;

        // The threshold here is 5000: a ktt of 5000 or more leaves powers unscaled.
        if (ktt < 5000) {
            powerFactor = 100f;
        }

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
            // Write acknowledgements for steps 0, 5 and 7 still pass the null check above, so a
            // rejected write fails its step. Their replies carry nothing to store.
            case 0: // Map selection
                break;
            case 1: // KTA e KTV
                kta = (data[0]);
                // The raw value is divided by 100 with the remainder dropped: 400 gives 4, and
                // with kta 5 the product ktt is 20. Powers are then divided by 100 and energies
                // multiplied by 0.1. Raw values under 100 give 0.
                ktv = (data[1]) / 100;
                break;
            case 2: // Correnti
                // Of the twenty registers read, only 6–11 and 14–19 are used, each pair divided by
                // 1000.
                m_data[3].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[6], data[7]}, 0) / 1000);
                m_data[4].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[8], data[9]}, 0) / 1000);
                m_data[5].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[10], data[11]}, 0) / 1000);
                m_data[0].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[14], data[15]}, 0) / 1000);
                m_data[1].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[16], data[17]}, 0) / 1000);
                m_data[2].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[18], data[19]}, 0) / 1000);
                break;
            case 3: // Potenze
                m_data[9].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[0], data[1]}, 0) / powerFactor);
                m_data[10].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[2], data[3]}, 0) / powerFactor);
                m_data[11].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[4], data[5]}, 0) / powerFactor);
                // Energies are multiplied by the ktt-based factor; slot 15 below is derived from
                // these two slots, so it must come after them.
                m_data[13].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[8], data[9]}, 0) * energyFactor);
                m_data[14].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[10], data[11]}, 0) * energyFactor);
                m_data[12].setFloatValue((float) ModbusProtocol.twosToSignedInt(data[16]) / 100);
                m_data[15].setFloatValue((float) computeApparentEnergy(m_data[13].getValue().floatValue(),
                        m_data[14].getValue().floatValue()));

                // A register 6 or 7 equal to 1 negates slot 9 or 10 after scaling.
                if (data[6] == 1) {
                    m_data[9].setFloatValue(0 - m_data[9].getValue().floatValue());
                }
                if (data[7] == 1) {
                    m_data[10].setFloatValue(0 - m_data[10].getValue().floatValue());
                }
                break;
            case 4: // Potenze reattive
                m_data[19].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[0], data[1]}, 0) / powerFactor);
                m_data[20].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[2], data[3]}, 0) / powerFactor);
                m_data[21].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[4], data[5]}, 0) / powerFactor);
                // Registers 6–8 flag slots 19–21 the same way.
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

            case 5:
                break;

            case 6: // Energie attive
                // Uses the same energyFactor as step 3. It reads pairs 0–1, 2–3, 8–9 and 10–11 of
                // the twelve registers and fills slots 22, 25, 28 and 31.
                m_data[22].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[0], data[1]}, 0) * energyFactor);
                m_data[25].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[2], data[3]}, 0) * energyFactor);
                m_data[28].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[8], data[9]}, 0) * energyFactor);
                m_data[31].setFloatValue((float) ModbusProtocol.toLong(new int[]{data[10], data[11]}, 0) * energyFactor);
                break;

            case 7:
                break;

        }
    }

    @Override
    public byte[][] getCommands() throws Exception {
        // Order matters. The write in step 0 precedes the holding-register reads of steps 1–4.
        // Step 5 writes 0 before the input-register read of step 6, and step 7 writes 1 again, so
        // each read follows the selection written before it and the next cycle starts in the same
        // state. Step 1 must also precede steps 3, 4 and 6, which need its multipliers for
        // scaling.
        byte[][] steps = new byte[8][];

        steps[0] = getProtocol().createWriteMultipleRegisterCommand(m_address, 0, new int[]{1}); // Set basic map
        steps[1] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1200, 2); // Kta e Ktv
        steps[2] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1000, 20); // Correnti
        steps[3] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1014, 19); // Potenze
        steps[4] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x102C, 9); // Potenze reattive
        steps[5] = getProtocol().createWriteMultipleRegisterCommand(m_address, 0, new int[]{0}); // Set standard map
        steps[6] = getProtocol().createReadInputRegisterCommand(m_address, 0x507C, 12); // Energie attive
        steps[7] = getProtocol().createWriteMultipleRegisterCommand(m_address, 0, new int[]{1}); // Set basic map

        return steps;
    }

}
