/*
 * Holds one configured meter register: its register address, data type code, unit code and the
 * data slot it feeds. getSizeInRegs turns the type into a register count that is used when reads
 * are grouped.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

public class Measure
{
    private int m_address;
    private int m_dataType;
    private int m_uom;
    private int m_dataId;

    public Measure(int _address, int _dataType, int _uom, int _dataId)
    {
        m_address = _address;
        m_dataType = _dataType;
        m_uom = _uom;
        m_dataId = _dataId;
    }

    public int getAddress()
    {
        return m_address;
    }

    public int getDataType()
    {
        return m_dataType;
    }

    public int getUom()
    {
        return m_uom;
    }

    public int getDataId()
    {
        return m_dataId;
    }

    /**
     * Type 1 spans one register, types 2 to 9 span two, and any other code falls back to one.
     */
    public int getSizeInRegs()
    {
        int rVal = 1;
        switch(m_dataType)
        {
            case 1:
                rVal = 1;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                rVal = 2;
                break;
        }
        return rVal;
    }
}
