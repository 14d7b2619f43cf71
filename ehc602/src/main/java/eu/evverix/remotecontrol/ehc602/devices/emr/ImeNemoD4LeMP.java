package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

/**
 * IME NemoD4L-05 energy meter.
 */
public class ImeNemoD4LeMP extends GenericEmrSinglePhase {

    private int kta;
    private int ktv;
    /**
     * Constructor.
     *
     * @param virtualAddress virtual address of the device
     * @param address device address
     */
    public ImeNemoD4LeMP(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent)
    {
        // 7 and 0 are the baud code (SerialBus.BAUDRATE_19200) and parity
        // (SerialConnection.PARITY_NONE).
        super(virtualAddress, address, uuid, "mfd428", 7, 0, description, parent);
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
        int[] values = getProtocol().parse(response);
        if (values == null) {
            throw new Exception("Invalid response");
        }
        // get current physical multiplication factor
        int MF = kta * ktv;
        // determine the multiplication factor for voltages and currents depending on the overall multiplication factor
        int voltageCurrentSolut = 1;
        if( MF < 50 * 100 )
        {
            voltageCurrentSolut = 100; //0.01
        }

        float energySolut;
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
                // KTV is stored scaled by 100; integer division truncates it.
                ktv = values[1]/100;
                break;
            case 1:// currents and voltages
                m_data[0].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0) / 1000f / unitMultiplier);
                // Only the first phase is read from the three-phase register layout: current at
                // index 0 and voltage at index 6.
                m_data[1].setFloatValue(ModbusProtocol.toLong(new int[] {values[6], values[7]}, 0) / 1000f / unitMultiplier);
            break;

            case 2:// energies
                // Indices 8 to 15 hold two active/reactive pairs; the apparent energies below
                // depend on these being stored first.
                m_data[4].setFloatValue(ModbusProtocol.toLong(new int[] {values[8], values[9]}, 0) * (float)energySolut / unitMultiplier);
                m_data[5].setFloatValue(ModbusProtocol.toLong(new int[] {values[10], values[11]}, 0) * (float)energySolut/ unitMultiplier);
                m_data[7].setFloatValue(ModbusProtocol.toLong(new int[] {values[12], values[13]}, 0) * (float)energySolut/ unitMultiplier);
                m_data[8].setFloatValue(ModbusProtocol.toLong(new int[] {values[14], values[15]}, 0) * (float)energySolut/ unitMultiplier);

                m_data[6].setFloatValue((float) computeApparentEnergy(m_data[4].getValue().floatValue(),m_data[5].getValue().floatValue() ));
                m_data[9].setFloatValue((float) computeApparentEnergy(m_data[7].getValue().floatValue(),m_data[8].getValue().floatValue() ));
                break;

            case 3:// active power and power factor
                m_data[3].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0) / (float)voltageCurrentSolut / unitMultiplier);
                // A value of 1 at index 6 marks the power as negative; the magnitude is stored
                // first, then its sign is inverted.
                if (values[6] == 1) {
                    m_data[3].setFloatValue(0 - m_data[3].getValue().floatValue());
                }

                // Index 24 requires the read of 0x19 registers in command 3; a shorter read would
                // leave this index out of range.
                m_data[2].setFloatValue(ModbusProtocol.twosToSignedInt(values[24])  / 100.0f / unitMultiplier);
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
        commands[3] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x102C, 0x19); // active power and power factor

       return commands;
    }

}
