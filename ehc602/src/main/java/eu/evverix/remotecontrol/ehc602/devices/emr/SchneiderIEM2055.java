package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.UUID;

/**
 * Power analyser.
 */
public class SchneiderIEM2055 extends GenericEmrSinglePhase {

    /**
     * Constructor.
     *
     * @param virtualAddress virtual address of the device
     * @param address device address
     */
    public SchneiderIEM2055(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent)
    {
        // 6 and 2 are the baud code (SerialBus.BAUDRATE_9600) and parity
        // (SerialConnection.PARITY_EVEN); no scaling ratios are read, so values are used as
        // delivered apart from fixed factors.
        super(virtualAddress, address, uuid, "iem2055", 6, 2, description, parent);
    }

    @Override
    protected void initData()
    {
        super.initData();
        // Indices 7 to 9 are never written by parse.
        m_data[7].setUnavailable();
        m_data[8].setUnavailable();
        m_data[9].setUnavailable();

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
        int[] values = getProtocol().parse(response);
        if (values == null) {
            throw new Exception("Invalid response");
        }

        switch (cmdIndex) {
            case 0:
                // The pair is stored as an integer count from toLong, so any fractional part the
                // device holds in these registers is not decoded here.
                m_data[1].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0));
            break;
            case 1:
                m_data[0].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0));
                break;
            case 2:// value scaled by 1000
                // Example: a raw value of 2 is stored as 2000.
                m_data[3].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0) * 1000.0f);
                break;
            case 3:// power factor
                m_data[2].setFloatValue(ModbusProtocol.toLong(new int[] {values[0], values[1]}, 0));
                break;
            case 4:// active energy
                // Energy spans four registers (64 bits) and is divided by 1000, so a raw 123456
                // gives 123.456.
                m_data[4].setFloatValue((ModbusProtocol.toLong(new int[] {values[0], values[1], values[2], values[3]}, 0)) / 1000f);
                break;
            case 5:// reactive energy, then apparent energy
                m_data[5].setFloatValue((ModbusProtocol.toLong(new int[] {values[0], values[1], values[2], values[3]}, 0)) / 1000f);
                // Apparent energy uses the active energy from command 4, so it is only current
                // when command 4 was parsed before command 5 in the same cycle.
                double s0 = m_data[4].getValue().floatValue();
                double s1 = m_data[5].getValue().floatValue();
                m_data[6].setFloatValue((float) computeApparentEnergy(s0,s1));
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
        byte[][] commands = new byte[6][];
        commands[0] = getProtocol().createReadInputRegisterCommand(m_address, 0x0BB8, 2);
        commands[1] = getProtocol().createReadInputRegisterCommand(m_address, 0x0BD4, 2);
        commands[2] = getProtocol().createReadInputRegisterCommand(m_address, 0x0BEE, 2);
        commands[3] = getProtocol().createReadInputRegisterCommand(m_address, 0x0C0C, 2);
        commands[4] = getProtocol().createReadInputRegisterCommand(m_address, 0x0C8C, 4); //active energy
        commands[5] = getProtocol().createReadInputRegisterCommand(m_address, 0x0C9C, 4);
        return commands;
    }
}
