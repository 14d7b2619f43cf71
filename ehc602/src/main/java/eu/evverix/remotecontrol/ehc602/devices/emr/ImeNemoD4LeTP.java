/*
 * Polls a three-phase meter through four Modbus holding-register reads and maps the replies into
 * the inherited m_data slots. The index of each command built by getCommands is the cmdIndex that
 * parse switches on. Command 0 stores the two ratio registers in kta and ktv. Each later parse
 * call derives its power and energy scaling from their product. Scaling is chosen before the
 * switch, so new ratios only affect the next call.
 */
package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

/**
 * IME NemoD4L-05 energy meter.
 */
public class ImeNemoD4LeTP extends GenericEmrThreePhase {

    /**
     * Ratio from the first register of command 0; its product with ktv is the overall factor MF.
     */
    private int kta;
    private int ktv;
    /**
     * Constructor.
     *
     * @param virtualAddress virtual address of the device
     * @param address device address
     */
    public ImeNemoD4LeTP(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent)
    {
        super(virtualAddress, address, uuid, "mfd448", 7, 0, description, parent);
        // Starting at 1 gives MF = 1 until command 0 is parsed, which selects the finest scaling:
        // powers divided by 100 and energies at 0.01 per count.
        kta = 1;
        ktv = 1;
    }

    @Override
    protected void initData()
    {
        super.initData();
        setTariffDataUnavailable();
    }
    /**
     * Parses a response from the device.
     * 
     * @param cmdIndex - command index
     * @param response - response for the command
     */
    @Override
    public void parse(int cmdIndex, byte[] response) throws Exception {
        float unitMultiplier = 1.0f;
        // A null result becomes an exception, so no slot is written from a reply that could not be
        // parsed.
        int[] values = getProtocol().parse(response);
        if (values == null) {
            throw new Exception("Invalid response");
        }
        // get current physical multiplication factor
        int MF = kta * ktv;
        // determine the multiplication factor for voltages and currents depending on the overall multiplication factor
        int voltageCurrentSolut = 1;
        // Below 5000 the power registers carry two extra decimals. With kta 100 and ktv 40, MF is
        // 4000 and raw 123456 gives 1234.56. With ktv 60, MF is 6000 and the raw count is used as
        // is.
        if(MF < 50 * 100 )
        {
            voltageCurrentSolut = 100; //0.01
        }

        float energySolut;
        // Each decade of MF moves the energy step up tenfold: MF 1 gives 0.01 per count, and MF
        // 250 gives 1.0, so a count of 12345 becomes 12345.
        if( MF < 10)     { energySolut = 0.01f;  } else     // finest resolution 0.01 kWh
        if( MF < 100)    { energySolut = 0.1f;  } else
        if( MF < 1000)   { energySolut = 1.0f;  } else
        if( MF < 10000)  { energySolut = 10.0f;  } else
        if( MF < 100000) { energySolut = 100.0f;  } else
                         { energySolut = 1000.0f;  }
        //--------------------------------------------------------------------------------------------------------------

        switch (cmdIndex) {
            case 0: //KTA and KTV ratio
                 kta = values[0];
                 // Integer division truncates, so a register of 6000 gives 60 and 6050 also gives
                 // 60.
                 ktv = values[1]/100;
                break;
            case 1:// currents, voltages, powers and power factor
                // Each value spans two consecutive registers joined by toLong and divided by 1000,
                // so 230500 becomes 230.5. Words 6 to 11 fill slots 3 to 5, and words 14 to 19
                // fill slots 0 to 2.
                m_data[3].setFloatValue(ModbusProtocol.toLong(new int[] {values[6], values[7]}, 0) / 1000f / unitMultiplier);
                m_data[4].setFloatValue(ModbusProtocol.toLong(new int[] {values[8], values[9]}, 0) / 1000f / unitMultiplier);
                m_data[5].setFloatValue(ModbusProtocol.toLong(new int[] {values[10], values[11]}, 0) / 1000f / unitMultiplier);

                m_data[0].setFloatValue(ModbusProtocol.toLong(new int[] {values[14], values[15]}, 0) / 1000f / unitMultiplier);
                m_data[1].setFloatValue(ModbusProtocol.toLong(new int[] {values[16], values[17]}, 0) / 1000f / unitMultiplier);
                m_data[2].setFloatValue(ModbusProtocol.toLong(new int[] {values[18], values[19]}, 0) / 1000f / unitMultiplier);
                break;

            case 2:// powers, energies and power factor
                // Powers are stored as unsigned magnitudes here; their sign comes from the flag
                // words checked further down.
                m_data[9].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0) / (float)voltageCurrentSolut / unitMultiplier);
                m_data[10].setFloatValue(ModbusProtocol.toLong(new int[] {values[2], values[3]}, 0) / (float)voltageCurrentSolut / unitMultiplier);
                m_data[11].setFloatValue(ModbusProtocol.toLong(new int[] {values[4], values[5]}, 0) / (float)voltageCurrentSolut / unitMultiplier);

                m_data[13].setFloatValue(ModbusProtocol.toLong(new int[] {values[8], values[9]}, 0) * (float)energySolut / unitMultiplier);
                m_data[14].setFloatValue(ModbusProtocol.toLong(new int[] {values[10], values[11]}, 0) * (float)energySolut/ unitMultiplier);
                //---P
                m_data[16].setFloatValue(ModbusProtocol.toLong(new int[] {values[12], values[13]}, 0) * (float)energySolut / unitMultiplier);
                m_data[17].setFloatValue(ModbusProtocol.toLong(new int[] {values[14], values[15]}, 0) * (float)energySolut/ unitMultiplier);

                m_data[12].setFloatValue(ModbusProtocol.twosToSignedInt(values[16])  / 100.0f / unitMultiplier);

                // Each apparent energy is built from two slots written just above, so these lines
                // must stay after slots 13, 14, 16 and 17 are set.
                m_data[15].setFloatValue((float) computeApparentEnergy(m_data[13].getValue().floatValue(),m_data[14].getValue().floatValue()));
                m_data[18].setFloatValue((float) computeApparentEnergy(m_data[16].getValue().floatValue(),m_data[17].getValue().floatValue()));


                // A flag word equal to 1 negates the magnitude already stored. Only slots 9 and 10
                // have flags in this reply.
                if (values[6] == 1) {
                    m_data[9].setFloatValue(0 - m_data[9].getValue().floatValue());
                }

                if (values[7] == 1) {
                    m_data[10].setFloatValue(0 - m_data[10].getValue().floatValue());
                }
                break;
            case 3:// signed values and phase power factors

                m_data[19].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0)/ (float)voltageCurrentSolut / unitMultiplier);
                m_data[20].setFloatValue(ModbusProtocol.toLong(new int[] {values[2], values[3]}, 0)/ (float)voltageCurrentSolut / unitMultiplier);
                m_data[21].setFloatValue(ModbusProtocol.toLong(new int[] {values[4], values[5]}, 0)/ (float)voltageCurrentSolut / unitMultiplier);

                // Words 6, 7 and 8 are the sign flags for slots 19, 20 and 21, applied the same
                // way as in case 2.
                if (values[6] == 1) {
                    m_data[19].setFloatValue(0 - m_data[19].getValue().floatValue());
                }

                if (values[7] == 1) {
                    m_data[20].setFloatValue(0 - m_data[20].getValue().floatValue());
                }
                if (values[8] == 1) {
                    m_data[21].setFloatValue(0 - m_data[21].getValue().floatValue());
                }

                // Single-register values pass through twosToSignedInt and are divided by 100, so a
                // result of 95 is stored as 0.95.
                m_data[6].setFloatValue(ModbusProtocol.twosToSignedInt(values[24])  / 100.0f / unitMultiplier);
                m_data[7].setFloatValue(ModbusProtocol.twosToSignedInt(values[25])  / 100.0f / unitMultiplier);
                m_data[8].setFloatValue(ModbusProtocol.twosToSignedInt(values[26])  / 100.0f / unitMultiplier);

                break;

            default:
                break;
        }
    }

    /**
     * Prepares and returns commands for the device.
     * 
     * @return commands to be send to the can bus module
     * @throws Exception
     */
    @Override
    public byte[][] getCommands() throws Exception {
        byte[][] commands = new byte[4][];
        //KTV, KTA ratios
        commands[0] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1200, 2); //0x1200 device parameters
        //voltages, currents, powers, power factor
        commands[1] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1000, 0x14);
        //energies remaining from primary address starting
        commands[2] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1014, 0x13);
         // 0x1B is 27 registers, so the reply reaches values[26], the last word that case 3 reads.
         commands[3] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x102C, 0x1B);

        return commands;
    }

}
