package eu.evverix.remotecontrol.ehc602.devices.mbusGtw.resiCsv;

import eu.evverix.remotecontrol.ehc602.devices.UoMInterface;

/**
 * One data point from the CSV, with register address, data type, measure, unit and owning meter.
 */
public class ResiPoint implements UoMInterface
{
	//data types that may need interpretation
	public static final int DATATYPE_NONE = 0;
	public static final int DATATYPE_16BIT_SIGNED_INTEGER = 1;
	public static final int DATATYPE_32BIT_SIGNED_INTEGER = 2;
	public static final int DATATYPE_32BIT_FLOAT_REVERSE = 3; //2 word FLOAT32 little endian
	public static final int DATATYPE_32BIT_FLOAT = 4; //2 word FLOAT32 big endian
	public static final int DATATYPE_32BIT_SIGNED_INTEGER_REVERSE = 5; //2 word INT32 little endian
	public static final int DATATYPE_32BIT_UNSIGNED_INTEGER = 6; //2 word UINT32 big endian
	public static final int DATATYPE_32BIT_UNSIGNED_INTEGER_REVERSE = 7; //2 word UINT32 little endian
	public static final int DATATYPE_32BIT_BCD_INTEGER = 8; //4 BCD digit UINT32 big endian
	public static final int DATATYPE_32BIT_BCD_INTEGER_REVERSE = 9; //4 BCD digit UINT32 little endian
	
	//MEASUREs
	public static final int MEASURE_NONE = 0;
	public static final int MEASURE_ENERGY = 1;
	public static final int MEASURE_VOLUME = 2;
	public static final int MEASURE_POWER = 3;
	public static final int MEASURE_VOLUME_FLOW = 4;
	public static final int MEASURE_FLOW_TEMPERATURE = 5;
	public static final int MEASURE_RETURN_TEMPERATURE = 6;
	public static final int MEASURE_STATE_OF_METER = 7;
	public static final int MEASURE_IDENTIFICATION_NUMBER = 8;
	
	//ID
	public static final int MEASURE_ID_NONE = -1;
	
	/**
	 * Register address, already shifted to 0-based by the parsers.
	 */
	private int m_address = 0;
	private int m_dataType = DATATYPE_NONE;
	private int m_measure = MEASURE_NONE;
	private int m_id = MEASURE_ID_NONE;
	/**
	 * Unit code from getUom; 0 means unknown.
	 */
	private int m_uom = 0;
	
	//parsed from the source string
	//in case the following is not available it will default to null
	private String m_meterDescr = null;
	/**
	 * 0 also stands for "no meter address found", so such points share one meter.
	 */
	private int m_meterAddr = 0;

	public void setAddress(int address)
	{
		m_address = address;
	}

	public int getAddress()
	{
		return m_address;
	}

	public void setDataType(int dataType)
	{
		m_dataType = dataType;
	}

	public int getDataType()
	{
		return m_dataType;
	}

	public void setMeasure(int measure)
	{
		m_measure = measure;
	}
	
	public int getMeasure()
	{
		return m_measure;
	}
	
	public void setUoM(int uom)
	{		
		m_uom = uom;
	}
	
	public int getId()
	{
		return m_id;
	}
	
	public void setId(int id)
	{
		m_id = id;
	}
	
	public int getUoM()
	{
		return m_uom;
	}

	public void setMeterDescr(String descr)
	{
		m_meterDescr = descr;
	}
	
	public String getMeterDescr()
	{
		return m_meterDescr;
	}

	public void setMeterAddr(int addr)
	{
		m_meterAddr = addr;
	}
	
	public int getMeterAddr()
	{
		return m_meterAddr;
	}

}
