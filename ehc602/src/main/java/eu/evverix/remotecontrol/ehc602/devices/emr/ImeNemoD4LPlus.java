package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

/**
 * IME NemoD4L-05 energy meter.
 */
public class ImeNemoD4LPlus extends GenericEmrThreePhase {

    private int kta;
    private int ktv;
    /**
     * Constructor.
     *
     * @param virtualAddress virtual address of the device
     * @param address device address
     */
    public ImeNemoD4LPlus(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent)
    {
        // 6 and 0 are the baud code (SerialBus.BAUDRATE_9600) and parity
        // (SerialConnection.PARITY_NONE).
        super(virtualAddress, address, uuid, "nemod4plus", 6, 0, description, parent);
        kta = 1;
        ktv = 1;
    }

    /**
     * Phase power factors and the second energy set are never filled by this model, so they stay
     * unavailable.
     */
    @Override
    protected void initData()
    {
        super.initData();
        m_data[6].setUnavailable();
        m_data[7].setUnavailable();
        m_data[8].setUnavailable();

        m_data[16].setUnavailable();
        m_data[17].setUnavailable();
        m_data[18].setUnavailable();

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
        int[] values = getProtocol().parse(response);
        if (values == null) {
            throw new Exception("Invalid response");
        }

        // get current physical multiplication factor
        int MF = kta * ktv;

        // determine the multiplication factor for voltages and currents depending on the overall multiplication factor
        int voltageCurrentSolut = 1;
        // The threshold here is 60 * 100 = 6000, unlike the 5000 used by the other models.
        if(MF < 60 * 100)
        {
            voltageCurrentSolut = 100; //0.01 resolution
        }

        float energySolut;
        if( MF < 10)     { energySolut = 0.01f;  } else     // finest resolution 0.01 kWh
        if( MF < 100)    { energySolut = 0.1f;  } else
        if( MF < 1000)   { energySolut = 1.0f;  } else
        if( MF < 10000)  { energySolut = 10.0f;  } else
        if( MF < 100000) { energySolut = 100.0f;  } else
                         { energySolut = 1000.0f;  }

        switch (cmdIndex) {
            case 0: //KTA and KTV ratio
                // KTV is stored scaled by 10 here, so integer division by 10 recovers the ratio; a
                // raw value below 10 gives 0.
                kta = values[0]; //first reg is KTA
                ktv = values[1]/10; // second reg is KTV
            break;
            case 1:// currents, voltages, powers and power factor
                // The first six registers of this block are skipped; currents start at index 6 and
                // voltages at 14.
                m_data[3].setFloatValue(ModbusProtocol.toLong(new int[] {values[6], values[7]}, 0) / 1000f / unitMultiplier);
                m_data[4].setFloatValue(ModbusProtocol.toLong(new int[] {values[8], values[9]}, 0) / 1000f / unitMultiplier);
                m_data[5].setFloatValue(ModbusProtocol.toLong(new int[] {values[10], values[11]}, 0) / 1000f / unitMultiplier);

                m_data[0].setFloatValue(ModbusProtocol.toLong(new int[] {values[14], values[15]}, 0) / 1000f / unitMultiplier);
                m_data[1].setFloatValue(ModbusProtocol.toLong(new int[] {values[16], values[17]}, 0) / 1000f / unitMultiplier);
                m_data[2].setFloatValue(ModbusProtocol.toLong(new int[] {values[18], values[19]}, 0) / 1000f / unitMultiplier);
                break;

            case 2:// active power, power factor, energies
                m_data[9].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0) / (float) voltageCurrentSolut / unitMultiplier);
                m_data[10].setFloatValue(ModbusProtocol.toLong(new int[] {values[2], values[3]}, 0) / (float)voltageCurrentSolut / unitMultiplier);
                m_data[11].setFloatValue(ModbusProtocol.toLong(new int[] {values[4], values[5]}, 0) / (float)voltageCurrentSolut / unitMultiplier);

                m_data[13].setFloatValue(ModbusProtocol.toLong(new int[] {values[8], values[9]}, 0) * energySolut / unitMultiplier);
                m_data[14].setFloatValue(ModbusProtocol.toLong(new int[] {values[10], values[11]}, 0) * energySolut / unitMultiplier);

                // Power factor is in hundredths here, not thousandths.
                m_data[12].setFloatValue(ModbusProtocol.twosToSignedInt(values[16])  / 100.0f / unitMultiplier);

                double a0 = m_data[13].getValue().floatValue();
                double a1 = m_data[14].getValue().floatValue();
                m_data[15].setFloatValue((float) computeApparentEnergy(a0,a1));

                // The values are read unsigned; a separate register set to 1 marks a negative
                // value, so the sign is applied after the magnitude is stored. Any other value
                // leaves it positive.
                if (values[6] == 1) {
                    m_data[9].setFloatValue(0 - m_data[9].getValue().floatValue());
                }

                if (values[7] == 1) {
                    m_data[10].setFloatValue(0 - m_data[10].getValue().floatValue());
                }

                break;

            case 3:// signed values
                    m_data[19].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0) / (float)voltageCurrentSolut / unitMultiplier);
                    m_data[20].setFloatValue(ModbusProtocol.toLong(new int[] {values[2], values[3]}, 0) / (float)voltageCurrentSolut / unitMultiplier);
                    m_data[21].setFloatValue(ModbusProtocol.toLong(new int[] {values[4], values[5]}, 0) / (float)voltageCurrentSolut / unitMultiplier);

                if (values[6] == 1) {
                    m_data[19].setFloatValue(0 - m_data[19].getValue().floatValue());
                }

                if (values[7] == 1) {
                    m_data[20].setFloatValue(0 - m_data[20].getValue().floatValue());
                }

                // Each of the three phase values has its own sign flag at indices 6, 7 and 8.
                if (values[8] == 1) {
                    m_data[21].setFloatValue(0 - m_data[21].getValue().floatValue());
                }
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
        commands[0] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1200, 2); //device parameters
        //voltages, currents, powers, power factor
        commands[1] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1000, 0x14);
        //energies remaining from primary address starting
        commands[2] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x1014, 0x13);
        commands[3] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x102C, 0x09);

        return commands;
    }

}
