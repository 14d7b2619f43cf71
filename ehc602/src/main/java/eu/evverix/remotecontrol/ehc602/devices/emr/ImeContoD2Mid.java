/*
 * Polls a single-phase meter over Modbus in six read steps and turns each reply into scaled float
 * values in the inherited m_data slots. getCommands builds one input-register read per step. The
 * caller passes each reply back to parse with the same step index, and that index picks the slots
 * to fill. Register pairs become 32-bit values through ModbusProtocol.toLong and are divided by
 * 1000 or 100. A few slots are not read at all but derived with computeApparentEnergy from two
 * slots filled earlier in the same step.
 */
package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

public class ImeContoD2Mid extends GenericEmrSinglePhase {

    public ImeContoD2Mid(final int virtualAddress, final int address, final UUID uuid, final String description,
                         final BaseDevice parent) {
        super(virtualAddress, address, uuid, "contod2v1", 7, 2, description, parent);
    }

    @Override
    protected void initData() {
        super.initData();
    }


    @Override
    public void parse(final int step, final byte[] reg) throws Exception {
        // Decodes the raw reply into register values; a null result ends the step with an
        // exception before any slot is touched.
        final int[] data = getProtocol().parse(reg);
        if (data == null) {
            throw new Exception("Invalid response");
        }
        // step is the index of the command from getCommands whose reply is in reg; a value outside
        // 0–5 matches no case and leaves every slot unchanged.
        switch (step) {
            case 0: // Energia attiva in import
                // Each register pair is combined by ModbusProtocol.toLong and then scaled: a
                // combined 123456 becomes 123.456. This reply lands in slot 1, while step 1 fills
                // slot 0.
                m_data[1].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[0], data[1]}, 0) / 1000);
                break;

            case 1: // Energia attiva in export
                m_data[0].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[0], data[1]}, 0) / 1000);
                break;

            case 2: // Energia reattiva in export
                // Divided by 100 rather than 1000 as in steps 0 and 1: a combined 12345 gives
                // 123.45.
                m_data[3].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[0], data[1]}, 0) / 100);
                break;

            case 3: // Fattore di potenza
                // A single register, converted from two's complement before scaling: a converted
                // -950 gives -0.95.
                m_data[2].setFloatValue((float) ModbusProtocol.twosToSignedInt(data[0])
                        / 1000);
                break;

            case 4: // Potenza attiva, reattiva, e tensioni
                // Ten registers arrive, but only pairs 0–1, 2–3, 6–7 and 8–9 are used; registers 4
                // and 5 are skipped.
                m_data[4].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[0], data[1]}, 0) / 100);
                m_data[7].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[2], data[3]}, 0) / 100);
                m_data[5].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[6], data[7]}, 0) / 100);
                m_data[8].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[8], data[9]}, 0) / 100);
                // Slots 6 and 9 are derived from slots filled just above in this same case. These
                // lines must stay after those assignments, or they would combine values left from
                // the previous poll.
                m_data[6].setFloatValue((float) computeApparentEnergy(m_data[4].getValue().floatValue(),
                        m_data[5].getValue().floatValue()));
                m_data[9].setFloatValue((float) computeApparentEnergy(m_data[7].getValue().floatValue(),
                        m_data[8].getValue().floatValue()));
                break;

            case 5: // Potenze, correnti, e tensioni di fase
                // All sixteen registers are used, as eight pairs, each divided by 100.
                m_data[10].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[0], data[1]}, 0) / 100);
                m_data[13].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[2], data[3]}, 0) / 100);
                m_data[11].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[4], data[5]}, 0) / 100);
                m_data[14].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[6], data[7]}, 0) / 100);
                m_data[16].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[8], data[9]}, 0) / 100);
                m_data[19].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[10], data[11]}, 0) / 100);
                m_data[17].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[12], data[13]}, 0) / 100);
                m_data[20].setFloatValue((float) ModbusProtocol.toLong(
                        new int[]{data[14], data[15]}, 0) / 100);
                // Each derived slot combines two slots filled above: 10 and 11 into 12, 13 and 14
                // into 15, 16 and 17 into 18, and 19 and 20 into 21.
                m_data[12].setFloatValue((float) computeApparentEnergy(m_data[10].getValue().floatValue(),
                        m_data[11].getValue().floatValue()));
                m_data[15].setFloatValue((float) computeApparentEnergy(m_data[13].getValue().floatValue(),
                        m_data[14].getValue().floatValue()));
                m_data[18].setFloatValue((float) computeApparentEnergy(m_data[16].getValue().floatValue(),
                        m_data[17].getValue().floatValue()));
                m_data[21].setFloatValue((float) computeApparentEnergy(m_data[19].getValue().floatValue(),
                        m_data[20].getValue().floatValue()));
                break;
        }
    }

    @Override
    public byte[][] getCommands() throws Exception {
        // The array position of each command is the step number later passed to parse, so this
        // order must match the cases there.
        byte[][] steps = new byte[6][];

        steps[0] = getProtocol().createReadInputRegisterCommand(m_address, 0x5000,
                2); // Energia attiva in import
        steps[1] = getProtocol().createReadInputRegisterCommand(m_address, 0x501D,
                2); // Energia attiva in export
        steps[2] = getProtocol().createReadInputRegisterCommand(m_address, 0x5047,
                2); // Energia reattiva in export
        steps[3] = getProtocol().createReadInputRegisterCommand(m_address, 0x5065,
                2); // Fattore di potenza
        // Register counts must reach the highest index parse reads. Step 4 uses data[9], so it
        // needs 10 registers; step 5 uses data[15], so it needs 16.
        steps[4] = getProtocol().createReadInputRegisterCommand(m_address, 0x5070,
                10); // Potenza attiva, reattiva, e tensioni
        steps[5] = getProtocol().createReadInputRegisterCommand(m_address, 0x507C,
                16); // Potenze, correnti, e tensioni di fase

        return steps;
    }

}
