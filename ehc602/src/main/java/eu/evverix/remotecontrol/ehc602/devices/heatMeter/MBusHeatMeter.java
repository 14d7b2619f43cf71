/*
 * Polls an M-Bus heat meter. getCommands builds two short request frames for the meter's address.
 * Each response goes to parse, which decodes it with one MBusParser and copies the values into the
 * inherited m_data slots at the parser's key indices. getProtocol creates one MBusProtocol on the
 * parent's port the first time it is called and reuses it afterwards, and getCommands calls it
 * first so that a missing port fails before any frame is built.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusData;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusDeviceInterface;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusParser;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusProtocol;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusUtility;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

public abstract class MBusHeatMeter extends GenericHeatMeter implements MBusDeviceInterface
{

    public static final int DATA_ERROR_CODE = 100;
    /**
     * The same instance, created in the constructor with this meter, parses every response and
     * answers hasMoreTelegrams.
     */
    protected MBusParser m_parser = null;
    
    public MBusHeatMeter(int virtualAddress, int address, UUID uuid,
            String model, final int baudrate, final int parity,
            String description, BaseDevice parent)
    {
        super(virtualAddress, address, uuid, model, baudrate,
                parity, description, parent);

        m_parser = new MBusParser(this);
    }

    public int getNumCommands()
    {
        // Must match the number of frames built in getCommands.
        return 2;
    }

    public byte[][] getCommands() throws Exception
    {
        // Only the low 8 bits of m_address survive the cast, so an address of 300 becomes 44.
        byte address = (byte) m_address;
        getProtocol();
        byte[][] rval = new byte[2][];
        
        // The two frames differ only in the C field value, and their order here fixes the command
        // indices.
        rval[0] = composeCommand(address, (byte)0x40);
        rval[1] = composeCommand(address, (byte)0x5B);
        
        return rval;        
    }
    
    // M-Bus short frame: start, C field, A field, checksum, stop
    protected byte[] composeCommand(byte _address, byte _cmd) 
    {
        Byte cmd = null;
        byte[] rval = new byte[5];
        cmd = new Byte(_cmd);
        byte[] toSum = new byte[2];
        
        toSum[0] = _cmd;
        toSum[1] = _address;
        
        // The checksum covers only the C and A bytes, in that order, and not the start and stop
        // bytes.
        byte checkSum = MBusUtility.checksum(toSum);
        
        rval[0] = 0x10;
        rval[1] = cmd.byteValue();
        rval[2] = _address;
        rval[3] = checkSum;
        rval[4] = 0x16;
        return rval;
    } 
    
    protected boolean hasMoreTelegrams()
    {
        return m_parser.hasMoreTelegrams();
    }
    
    public void parse(final int _cmdIdx, byte[] _response) throws Exception
    {
        int i = 0;
        // A null table leaves every slot unchanged.
        Hashtable data = m_parser.parse(_response);
        
        if (data != null)
        {
            Enumeration keys = data.keys();
            Enumeration values = data.elements();
            MBusData mbdata;
            Integer key;
            
            // Each key is paired with the value at the same position of the parallel elements
            // enumeration; keys at or beyond m_data.length are ignored.
            while(keys.hasMoreElements())
            {
               key = (Integer) keys.nextElement();
               mbdata = (MBusData) values.nextElement();
               i = key.intValue();
               
               if (i < m_data.length)
               {
                   if (mbdata.isNumber())
                   {
                       setData((Number)mbdata.getData(), i);
                   }
                   else
                   {
                       // If the text does not parse as a float, the exception is logged and 0 is
                       // stored, so a bad value overwrites the slot with zero.
                       float fval = 0;
                       String sval = mbdata.getValue();
                       try
                       {
                           fval = Float.parseFloat(sval);
                       }
                       catch(NumberFormatException nfe)
                       {
                           Logger.logException(nfe);
                       }                       
                       
                       setData((double) fval, i);
                   }                   
               }
            }
        }
    }
    
    private void setData(Number number, int index) 
    {
        // Slot types 0 and 1 hold integers: the value is truncated through longValue and then
        // narrowed to int, so 12.7 is stored as 12; every other type stores the float.
        if (m_data[index].getType() == 0  || m_data[index].getType() == 1)
        {
            String str = number.toString();
            Logger.log("Setting value double string = " + str);
            long intVal = number.longValue();
            
            Logger.log("Setting value (long value) = " + intVal);
            m_data[index].setIntValue((int) intVal);
        }
        else
        {
            m_data[index].setFloatValue(number.floatValue());
        }
    }

    public Protocol getProtocol() throws Exception
    {
        // Without a port the exception reaches every caller of getProtocol, including getCommands.
        if(m_protocol == null)
        {
            if (m_parent.getPort() == null)
            {
                throw new Exception("Error: comm port not specified!");
            }
            m_protocol = new MBusProtocol(m_parent.getPort());
        }
        
        return m_protocol;
    }
}
