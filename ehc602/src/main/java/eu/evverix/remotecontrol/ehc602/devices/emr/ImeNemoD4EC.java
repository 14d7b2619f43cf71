package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

/**
 * IME Nemo D4 three-phase energy meter / power quality analyzer.
 *
 * Instantaneous values and energies are scaled depending on the overall
 * multiplication factor given by the KTA and KTV ratios (KTA*KTV).
 * Below a factor of 5000 powers are read with an additional resolution of 0.01.
 */
public class ImeNemoD4EC extends GenericEmrThreePhase {

     /**
      * Register pair value the device returns for an energy it cannot report; compared against the
      * unsigned 32-bit result of toLong.
      */
     private static final long DATA_UNAVAILABLE = 0x80000000L;
     private int kta;
     private int ktv;

     /**
      * Constructor.
      *
      * @param virtualAddress virtual address of the device
      * @param address device address
      */
     public ImeNemoD4EC(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent)
     {
         // The constructor passes the model key and the serial settings: baud code 7
         // (SerialBus.BAUDRATE_19200) and parity 2 (SerialConnection.PARITY_EVEN).
         super(virtualAddress, address, uuid, "mfd418", 7, 2, description, parent);
         // Ratios start at 1 so the first parse calls, before command 0 has been answered, use the
         // finest resolutions (MF = 1).
         kta = 1;
         ktv = 1;
     }

    //Not used data
    @Override
    protected void initData()
    {
        super.initData();
        // These indices are never written by parse, so they are marked unavailable once here and
        // stay that way.
        m_data[25].setUnavailable();
        m_data[26].setUnavailable();
        m_data[27].setUnavailable();
        m_data[31].setUnavailable();
        m_data[32].setUnavailable();
        m_data[33].setUnavailable();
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
            throw new Exception("Risposta non valida");
        }

        // get current physical multiplication factor
        int MF = kta * ktv;

        // determine the multiplication factor for voltages and currents depending on the overall multiplication factor
        int voltageCurrentSolut = 1;
        // 50 * 100 = 5000. Below this factor powers carry two decimals, so raw counts are divided
        // by 100; at 5000 or more they are used as read.
        if( MF < 50 * 100 )
        {
            voltageCurrentSolut = 100; //0.01
        }

        // determine the multiplication factor for the active energy depending on the overall multiplication factor
        float energySolut;
        // Each decade of MF coarsens the energy unit tenfold. Example: KTA 50, KTV 10 gives MF
        // 500, so a raw count of 1234 becomes 1234 kWh; with MF 5 it would be 12.34 kWh.
        if( MF < 10)     { energySolut = 0.01f;  } else     // finest resolution 0.01 kWh
        if( MF < 100)    { energySolut = 0.1f;  } else
        if( MF < 1000)   { energySolut = 1.0f;  } else
        if( MF < 10000)  { energySolut = 10.0f;  } else
        if( MF < 100000) { energySolut = 100.0f;  } else
                         { energySolut = 1000.0f;  }
        //--------------------------------------------------------------------------------------------------------------

        switch (cmdIndex) {
            case 0: // KTA & KTV ratio
                 // Command 0 reads five holding registers from 0x5000; KTA sits in the second and
                 // KTV in the fifth. The new ratios only affect scaling from the next parse call
                 // onward, because MF was computed above.
                 kta = values[1];
                 // KTV is stored scaled by 100; integer division drops any fractional part, and a
                 // raw value below 100 yields 0, which makes MF 0 and selects the finest
                 // resolutions.
                 ktv = values[4]/100;
                break;

            case 1:// currents
                // Each value is a 32-bit pair in thousandths, so a raw 12345 gives 12.345.
                m_data[3].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0) / 1000f / unitMultiplier);
                m_data[4].setFloatValue(ModbusProtocol.toLong(new int[] {values[2], values[3]}, 0) / 1000f / unitMultiplier);
                m_data[5].setFloatValue(ModbusProtocol.toLong(new int[] {values[4], values[5]}, 0) / 1000f / unitMultiplier);
                break;
            case 2:// line-phase voltages
                m_data[0].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0) / 1000f / unitMultiplier);
                m_data[1].setFloatValue(ModbusProtocol.toLong(new int[] {values[2], values[3]}, 0) / 1000f / unitMultiplier);
                m_data[2].setFloatValue(ModbusProtocol.toLong(new int[] {values[4], values[5]}, 0) / 1000f / unitMultiplier);
                break;
            case 3:// active power and power factor
                m_data[9].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0) / (float) voltageCurrentSolut / unitMultiplier);
                m_data[10].setFloatValue(ModbusProtocol.toLong(new int[] {values[2], values[3]}, 0) / (float) voltageCurrentSolut / unitMultiplier);
                m_data[11].setFloatValue(ModbusProtocol.toLong(new int[] {values[6], values[7]}, 0) / (float) voltageCurrentSolut / unitMultiplier);
                // Index 10 is a single signed register in thousandths, so negative values keep
                // their sign.
                m_data[12].setFloatValue(ModbusProtocol.twosToSignedInt(values[10])  / 1000.0f / unitMultiplier);

                // The gap from index 10 to 13 skips registers not used here; the whole block of
                // 0x13 registers must be read for these offsets to hold.
                m_data[19].setFloatValue(ModbusProtocol.toLong(new int[] {values[13], values[14]}, 0) / (float) voltageCurrentSolut / unitMultiplier);
                m_data[20].setFloatValue(ModbusProtocol.toLong(new int[] {values[15], values[16]}, 0) / (float) voltageCurrentSolut / unitMultiplier);
                m_data[21].setFloatValue(ModbusProtocol.toLong(new int[] {values[17], values[18]}, 0) / (float) voltageCurrentSolut / unitMultiplier);
                break;
            case 4:// power factor
                m_data[6].setFloatValue(ModbusProtocol.twosToSignedInt(values[0])   / 1000.0f / unitMultiplier);
                m_data[7].setFloatValue(ModbusProtocol.twosToSignedInt(values[1])   / 1000.0f / unitMultiplier);
                m_data[8].setFloatValue(ModbusProtocol.twosToSignedInt(values[2])   / 1000.0f / unitMultiplier);
                break;
            case 5:// active and reactive energies
                m_data[13].setFloatValue((ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0)) * energySolut / unitMultiplier );
                m_data[14].setFloatValue((ModbusProtocol.toLong(new int[] {values[6], values[7]}, 0)) * energySolut / unitMultiplier );
                // The apparent energy is derived from the values just stored, so both
                // setFloatValue calls must come first.
                double s0 = m_data[13].getValue().floatValue();
                double s1 = m_data[14].getValue().floatValue();
                m_data[15].setFloatValue((float) computeApparentEnergy(s0,s1));

                m_data[16].setFloatValue((ModbusProtocol.toLong(new int[] {values[2], values[3]}, 0)) * energySolut / unitMultiplier );
                m_data[17].setFloatValue((ModbusProtocol.toLong(new int[] {values[8], values[9]}, 0)) * energySolut / unitMultiplier );
                double s2 = m_data[16].getValue().floatValue();
                double s3 = m_data[17].getValue().floatValue();
                m_data[18].setFloatValue((float) computeApparentEnergy(s2,s3));
            break;
            case 6:// tariff energies

                //check if data is available
                setEnergyValueFromReg(22, values, 0, energySolut);
                setEnergyValueFromReg(23, values, 4, energySolut);

                // A status of 0 is treated as available; the derived value is only computed when
                // both inputs are valid, otherwise it is marked unavailable too.
                if( (m_data[22].getStatus() == 0) && (m_data[23].getStatus() == 0) )
                {
                    double s_22 = m_data[22].getValue().floatValue();
                    double s_23 = m_data[23].getValue().floatValue();
                    m_data[24].setFloatValue((float) computeApparentEnergy(s_22,s_23));
                }  else
                {
                    m_data[24].setUnavailable();
                }

                //check if data is available
                setEnergyValueFromReg(28, values, 8, energySolut);
                setEnergyValueFromReg(29, values, 12, energySolut);
                if( (m_data[28].getStatus() == 0) && (m_data[29].getStatus() == 0) )
                {
                    double s_28 = m_data[28].getValue().floatValue();
                    double s_29 = m_data[29].getValue().floatValue();
                    m_data[30].setFloatValue((float) computeApparentEnergy(s_28, s_29));
                }  else
                {
                   m_data[30].setUnavailable();
                }

                break;
        }
    }

    /**
     * Utility to set an energy value, or mark it unavailable when the register holds 0x80000000.
     * @param idx - index of data array to set value
     * @param values - values received from MODBUS response
     * @param offset - 0, 4, 8, 12 ...
     * @param multFactor - multiplication factor
     */
    private void setEnergyValueFromReg(int idx,  int[] values, int offset,  float multFactor)
    {
         // The two registers are combined into one long so the marker 0x80000000 can be compared
         // without sign trouble.
         long val = (ModbusProtocol.toLong(new int[]{values[offset], values[offset+1]}, 0) );
         if(val == DATA_UNAVAILABLE)
         {
             m_data[idx].setUnavailable();
         } else
         {
             // Example: raw 5000 with multFactor 0.1 stores 500.
             m_data[idx].setFloatValue(val * multFactor );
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
        // The array length and order must match the cmdIndex cases in parse, which identify
        // responses only by position.
        byte[][] commands = new byte[7][];

        // Command 0 uses holding registers while the others use input registers, though both start
        // at 0x5000.
        commands[0] = getProtocol().createReadHoldingRegisterCommand(m_address, 0x5000, 5); //KTA and KTV ratios
        commands[1] = getProtocol().createReadInputRegisterCommand(m_address, 0x5000, 6); //currents
        commands[2] = getProtocol().createReadInputRegisterCommand(m_address, 0x5023, 6);// phase-phase
        commands[3] = getProtocol().createReadInputRegisterCommand(m_address, 0x503A, 0x13); //powers
        commands[4] = getProtocol().createReadInputRegisterCommand(m_address, 0x5065, 0x03); //power factor
        commands[5] = getProtocol().createReadInputRegisterCommand(m_address, 0x5070, 0x0A); //energies
        commands[6] = getProtocol().createReadInputRegisterCommand(m_address, 0x507C, 0x0E); //energies

        return commands;
    }

}
