package eu.evverix.remotecontrol.ehc602.devices;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base class of devices storing their metrics in an array of data points.<br>
 * DataIndex is used to classify the metrics and is not related to physic slave register address.
 * 
 */
public abstract class VirtualDevice extends PhysicalDevice
{
	/**
	 * Not a real digit count: tells convertData() to use 1 to 3 fraction digits.
	 */
	protected static final int CONVERT_FOR_CLOUD = -1;
	
	/** Device data points */
	protected DataPoint m_data[];
	/**
	 * May stay null in subclasses without writable points; every loop over it checks for null.
	 */
	protected WriteDataPoint m_wrData[];
		
	/** Decimal format for data conversion */
	protected DecimalFormat m_df = null;
	
	protected int m_virtualAddress = 0;
		
	
	public VirtualDevice(int virtualAddress, int address, UUID uuid, String category, String model, int baudrate, int parity, String description, BaseDevice parent)
	{
		super(address,uuid,category,model,baudrate,parity,description, parent);
		m_virtualAddress = virtualAddress;
		// Called from the constructor, so an override runs before subclass fields are initialised.
		initData();
	}
	
	public VirtualDevice(int virtualAddress, int address, UUID uuid, String category, String model, String description, BaseDevice parent)
	{
		super(address,uuid,category,model,description, parent);
		m_virtualAddress = virtualAddress;
		initData();
	}
	
	public int getVirtualAddress()
	{
		return m_virtualAddress;
	}
	

	protected void initData()
	{
		m_df = new DecimalFormat("###.##");
		m_df.setMinimumFractionDigits(1);
		m_df.setMaximumFractionDigits(3);
	}
	
	/**
	 * Retrieve the data status correspondent to the data index.
	 * If an incorrect index is passed the returned status will be 2.
	 * 
	 * @param the index of the data in the array.
	 * @return the data status.
	 */
	public int getDataStatus(int index)
	{
		// Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException.
		// Status 2 here matches the status skipped by the loops below.
		if(index < m_data.length)
			return m_data[index].getStatus();
		else
			return 2;
	}
	
	@Override
	protected void clearData()
	{
		for(int i=0; i < m_data.length; i++)
		{
			// Points with status 2 are left alone, in line with their exclusion from
			// getDataPoints().
			if(m_data[i].getStatus() != 2)
				m_data[i].reset();
		}
	}
	
	@Override
	protected void setDataError()
	{
		for(int i=0; i < m_data.length; i++)
		{
			if(m_data[i].getStatus() != 2)
				m_data[i].setError();
		}
	}
	
	public abstract String getMeasureUnit(int index);
	
	public String getDataNameDescr(int index)
	{
		return getDataName(index);
	}
	
	/**
	 * Create a correct instance of data point to handle the incoming data value.
	 * Any data point must be created by calling this method to ensure correct configuration and index to address association.
	 * 
	 * @param index the data point index in the data array.
	 * @param address the data point register address corresponding in the slave. Used to associate queries answer to the correct data point.
	 * @return the address following the data point created.
	 */
	protected int createDataPoint(int index, int address, int type, String lonTags, String unit)
	{
		m_data[index] = new DataPoint(index, address, type, getDataName(index), getDataDescr(index), lonTags, unit); 
		// Returns the next free address so consecutive points can be laid out by chaining calls.
		return (address + m_data[index].getSize());
	}
		
	protected int createBitArrayDataPoint(int index, int address, String lonTags, String unit)
	{
		m_data[index] = new BitArrayDataPoint(index, address, getDataName(index), getDataDescr(index), lonTags, unit); 
		return (address + m_data[index].getSize());
	}
	
	protected int createWrDataPoint(int index, int address, int type, String lonTags, String unit)
	{
		m_wrData[index] = new WriteDataPoint(index, address, type, getWriteDataName(index), getWriteDataDescr(index), lonTags, unit);
		return (address + m_wrData[index].getSize());
	}
	
	
	protected abstract String getDataName(int index);

	protected String getWriteDataName(int index)
	{
		return "";
	}
	
	protected abstract String getDataDescr(int index);
	
	protected String getWriteDataDescr(int index)
	{
		return "";
	}
	
	protected String getConsumptionHisTags()
	{
		return "his hisTotalized hisMode:\"consumption\" hisCollectInterval:15min";
	}
	
	protected String getHisTags()
	{
		return "his hisCollectInterval:15min";
	}
	
	protected String getTemperatureTags()
	{
		return "curConvert:\"/10\" aux temp sensor";
	}
	
	protected String getTemperatureTags(String eqPrefix, int eqIndex)
	{
		return "curConvert:\"/10\" aux temp sensor objType:\""+eqPrefix+"\" objIndex:\""+eqIndex+"\"";
	}
	
	protected String getTemperatureHisTags()
	{
		return "curConvert:\"/10\" temp sensor " + getHisTags();
	}
	
	protected String getTemperatureSetPointTags()
	{
		return "curConvert:\"/10\" writeConvert:\"*10\" sp temp aux";
	}
	
	
	protected String getObjTags(String prefix, int equipNum)
	{
		return "aux sensor objType:\""+ prefix +"\" objIndex:\"" + equipNum + "\"";
	}
	
	protected String getObjHisTags(String prefix, int equipNum)
	{
		return "sensor objType:\""+ prefix +"\" objIndex:\"" + equipNum + "\"";
	}
	
	
	protected abstract int getDiagnosticOffset();
	
	public int getNumData()
	{
		return m_data.length;
	}
	
	public List<DataPoint> getDataPoints()
	{
		List<DataPoint> list = new ArrayList<DataPoint>();
		for(int i=0; i < m_data.length; i++)
		{
			if(m_data[i].getStatus() != 2)
				list.add(m_data[i]);
		}
		if(m_wrData != null) {
			for(int i=0; i < m_wrData.length; i++)
			{
				if(m_wrData[i].getStatus() != 2)
					list.add(m_wrData[i]);
			}
		}
		return list;
	}
	
	@Override
	public int getRegister(int register)
	{
		// Registers at or above the diagnostic offset are synthetic: offset+0 is the consecutive
		// error count, offset+1 the elapsed minutes from getMinutesFromLastRead().
		if(register >= getDiagnosticOffset())
		{
			int req = register - getDiagnosticOffset();
			if(req == 0)
				return getNumConsecutiveErrors();
			else if(req == 1)
				return getMinutesFromLastRead();
			else {
				// 0xFFFF is returned both for unknown registers and for "no data", so callers
				// cannot tell them apart.
				return 0xFFFF;
			}
		}
		else
		{
			for(int i=0; i < m_data.length; i++)
			{
				// First matching point wins; overlapping address ranges would hide later points.
				if(m_data[i].inRange(register))
					return m_data[i].getRegister(register);
			}
		}
		
		return 0xFFFF;
	}
	
	/**
	 * Retrieve the data value given its index in the data array.
	 * 
	 * @param the data index in the array.
	 * @return the data value, or 0 if the index is out of range.
	 */
	@Override
	public Number getData(int index)
	{
		if(index < m_data.length)
			return m_data[index].getValue();
		else
			return 0;
	}
	
	/**
	 * Retrieve the data as a string value, given its index in the data array.<br>
	 * The number has minimum 1 and maximum 3 decimal digits.
	 * 
	 * @param the data index in the array.
	 * @return the data value as a string value.
	 */
	public String getDecodedData(int index)
	{
		return convertData(getData(index), CONVERT_FOR_CLOUD);
	}
	
	/**
	 * Retrieve a data value as a string.
	 * 
	 * @param decDigits: number of decimals digits to be kept.
	 * Set it to zero to create a decoded data string of 0 decimal digits.
	 * @return the data as a string with NOT_AVAILABLE_STR string marks for values not available.
	 */
	protected String get(int dataIndex, int decDigits)
	{
		return convertData(getData(dataIndex), decDigits);
	}
	
	/**
	 * Convert a data value to a string, using decimals digits as parameter. 
	 * If the value is a NaN float, it will set the returned string to NOT_AVAILABLE_STR.
	 * 
	 * @param decDigits: decimal digits to be kept. 
	 * If decDigits is zero the value is truncated to an integer and it will have no decimal dot.
	 * if decDigits value is CONVERT_FOR_CLOUD, minimum decimal digits are 1 and maximum is 3. 
	 * @return the calculated number as String type, which is NOT_AVAILABLE_STR in case of errors.
	 */
	protected String convertData(Number number, int decDigits)
	{
		// Only Float NaN is recognised; a Double NaN would be formatted by the branches below.
		if(number instanceof Float && Float.isNaN(number.floatValue()))
			return NOT_AVAILABLE_STR;
		
		if(decDigits == 0)
		{
			// this formats the number 0.0123456789 to 0 (will just truncate)
			return Integer.toString(number.intValue());
		}
		else if(decDigits == CONVERT_FOR_CLOUD)
		{
			// m_df is shared and mutated on every call, so concurrent calls can interfere.
			m_df.setMinimumFractionDigits(1);
			m_df.setMaximumFractionDigits(3);
			return m_df.format(number.floatValue());
		}
		else
		{
			// Fixed digit count, e.g. 2 formats 3.14159 as "3.14".
			m_df.setMinimumFractionDigits(decDigits);
			m_df.setMaximumFractionDigits(decDigits);
			return m_df.format(number.floatValue());
		}
	}
	
	@Override
	protected void updateData()
	{
		for(int i=0; i < m_data.length; i++)
		{
			m_data[i].update();
		}
		if(m_wrData != null) {
			for(int i=0; i < m_wrData.length; i++)
			{
				m_wrData[i].update();
			}
		}
	}
	
	/**
	 * Retrieve the data as a string value; the data index is half of the given index.
	 */
	public String getValue(int dataIndex)
	{
		// Two external value indexes map to each data point: e.g. 6 and 7 both read point 3.
		return get(dataIndex / 2, CONVERT_FOR_CLOUD);
	}
	
	
}
