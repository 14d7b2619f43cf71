/*
 * Base for the expansion modules. It holds the sentinel temperature values and data-point name
 * formats used by Est482 and Pec442, extracts single bits from digital-input registers, and lazily
 * builds one Modbus RTU protocol on the parent's port. Subclasses supply their input count through
 * getNumInput, which bounds the bit extraction.
 */
package eu.evverix.remotecontrol.ehc602.devices.expModules;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;

import java.util.UUID;

/**
 * Generic Expansion Module class
 */
public abstract class GenericExpModule extends VirtualDevice
{
    // costanti
    public static final int SONDA_ASSENTE = 10000;
    public static final int ERRORE_SONDA = 10001;
    protected static final String DP_NAME_Temperature = "temperature%d";
    protected static final String DP_NAME_DigitalInput = "digitalInput%d";
    protected static final String DP_NAME_AnalogInput = "analogInput%d";
    protected static final String DP_NAME_InputComputed = "computedInput%d";

    protected int m_version = 0;


    public GenericExpModule(int virtualAddress, int address, UUID uuid, String model, String description, BaseDevice parent)
    {
        super(virtualAddress, address, uuid, "exp", model, 0, 0, description, parent);
    }


    /**
     * Returns bit index of value; for example, value 5 (binary 101) gives 1 for indexes 0 and 2
     * and 0 for index 1. An index at or past getNumInput yields 65535 instead of a bit.
     */
    protected int getDigitalValue(int value, int index)
    {
        if (index >= getNumInput())
            return 65535;
        else
            return (value >> index) & 0x1;
    }


    /**
     * Creates the protocol on first use and reuses it afterwards. Without a parent port it throws
     * and leaves m_protocol null, so a later call tries again.
     */
    public ModbusMasterProtocol getProtocol() throws Exception
    {
        if (m_protocol == null)
            if (m_parent.getPort() == null)
                throw new Exception("Error: comm port not specified!");
            else
                m_protocol = new ModbusMasterRtuProtocol(m_parent.getPort());

        return (ModbusMasterRtuProtocol) m_protocol;
    }


    abstract protected int getNumInput();
}
