/*
 * Stores one meter's register map in its own properties file, named from the meter type, address
 * and index. Each register index i has entries such as reg_i_addr and reg_i_measure, and num_regs
 * holds how many registers there are. Every instance reads its file in the constructor. Typed
 * getters and setters turn ints into text and back. save() writes to the same name, and
 * deleteFile() removes it. Instances are not shared, so two objects for the same meter hold
 * separate copies.
 */
package eu.evverix.remotecontrol.ehc602.config.storage;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class MeterProperties
{
    /**
     * For example, type 3, address 12 and index 0 give meter_3_12_0.properties. The %s formats the
     * int address as plain decimal.
     */
    private static final String PROPERTIES_FILE_NAME = SystemPropertiesHelper.getSiteConfigDir() + "/meter_%d_%s_%d.properties";

    /**
     * Register keys take the register index in place of %d, so index 2 gives reg_2_addr.
     */
    private static final String KEY_NUM_REGS = "num_regs";
    private static final String KEY_REG_ADDR = "reg_%d_addr";
    private static final String KEY_REG_MEASURE = "reg_%d_measure";
    private static final String KEY_REG_DATATYPE = "reg_%d_datatype";
    private static final String KEY_REG_UOM = "reg_%d_uom";
    private static final String KEY_REG_MBUS_ID = "reg_%d_mbus_id";

    private Properties m_properties = null;
    
    private String m_filename = null;

    public MeterProperties(int metertype, int address, int index)
    {
        m_properties = openFile(metertype, address, index);
    }

    /**
     * Returns true when loading failed and the set is null, and also when the file was missing or
     * had no entries.
     */
    public boolean isEmpty()
    {
        if (m_properties == null)
            return true;

        return m_properties.isEmpty();
    }

    private Properties openFile(int meterType, int meterAddress, int meterIndex)
    {
        Properties properties = new Properties();

        try
        {
            // The name is stored before opening, so save() can create the file and deleteFile()
            // can target it even when it does not exist yet.
            m_filename = String.format(PROPERTIES_FILE_NAME, meterType, meterAddress, meterIndex);
            try (FileInputStream in = new FileInputStream(m_filename))
            {
                properties.load(in);
            }
        }
        catch (FileNotFoundException fnfe)
        {
            Logger.log("File not found: " + m_filename);
            Logger.logException(fnfe);

            // A missing file is logged and treated as an empty set. Unlike the shared stores,
            // nothing is written to disk here.
            return properties;
        }
        catch (IOException ioe)
        {
            Logger.log("Error on file: " + m_filename);
            Logger.logException(ioe);

            // Any other read error yields null, after which isEmpty() reports true and save() does
            // nothing.
            return null;
        }

        return properties;
    }
    
    public void deleteFile()
    {
        if (m_filename == null)
            return;

        File f = new File(m_filename);
        // Only a successful delete is logged. A failed or missing file is passed over without
        // notice.
        if(f.delete())
            Logger.log("File " + m_filename + " deleted!");
    }

    public void save()
    {
        if (m_properties != null)
        {
            try
            {
                // The file is overwritten with the full current set.
                try (FileOutputStream out = new FileOutputStream(m_filename))
                {
                    m_properties.store(out, "Meter registers");
                }
            }
            catch (IOException ioe)
            {
                System.err.println(ioe.getMessage());
            }
        }
    }

    public int getNumRegisters()
    {
        // A missing or non-numeric value makes Integer.parseInt throw NumberFormatException,
        // because get() returns "" for an absent key.
        return Integer.parseInt(get(KEY_NUM_REGS));
    }

    public void setNumRegisters(int numRegs)
    {
        set(KEY_NUM_REGS, Integer.toString(numRegs));
    }

    public int getAddress(int regIndex)
    {
        return Integer.parseInt(get(String.format(KEY_REG_ADDR, regIndex)));
    }

    public void setAddress(int regIndex, int addr)
    {
        set(String.format(KEY_REG_ADDR, regIndex), Integer.toString(addr));
    }

    public int getMeasure(int regIndex)
    {
        return Integer.parseInt(get(String.format(KEY_REG_MEASURE, regIndex)));
    }

    public void setMeasure(int regIndex, int measure)
    {
        set(String.format(KEY_REG_MEASURE, regIndex), Integer.toString(measure));
    }

    public int getDataType(int regIndex)
    {
        return Integer.parseInt(get(String.format(KEY_REG_DATATYPE, regIndex)));
    }

    public void setDataType(int regIndex, int dataType)
    {
        set(String.format(KEY_REG_DATATYPE, regIndex), Integer.toString(dataType));
    }

    public int getUom(int regIndex)
    {
        return Integer.parseInt(get(String.format(KEY_REG_UOM, regIndex)));
    }

    public void setUom(int regIndex, int uom)
    {
        set(String.format(KEY_REG_UOM, regIndex), Integer.toString(uom));
    }

    public int getMbusId(int regIndex)
    {
        return Integer.parseInt(get(String.format(KEY_REG_MBUS_ID, regIndex)));
    }

    public void setMbusId(int regIndex, int mbusId)
    {
        set(String.format(KEY_REG_MBUS_ID, regIndex), Integer.toString(mbusId));
    }

    /**
     * Absent keys come back as "", which the int getters then reject.
     */
    private String get(String key)
    {
        String value = m_properties.getProperty(key);

        if (value == null)
            value = "";

        return value;
    }

    private void set(String key, String value)
    {
        m_properties.setProperty(key, value);
    }
}
