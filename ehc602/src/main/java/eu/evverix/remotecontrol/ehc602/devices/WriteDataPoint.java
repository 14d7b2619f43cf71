package eu.evverix.remotecontrol.ehc602.devices;

/**
 * WriteDataPoint class.
 * Data point holding a value to be written, with its valid and modified flags.
 * 
 */
public class WriteDataPoint extends DataPoint
{
	/**
	 * Float zero until a value is set; m_isValid tells whether it was ever set.
	 */
	protected Number m_writeValue = 0F;
	protected boolean m_isValid = false;
	protected boolean m_isModified = false;
	
	/** Creates a WriteDataPoint instance.
	 * 
	 * @param index 	the data index.
	 * @param address	the data address.
	 * @param type		the data type (one of the DataPoint TYPE_* constants).
	 * @param name 		the data name.
	 * @param descr 	the data description.
	 * @param lonTags 	the data tags.
	 * @param unit 		the UoM suffix.
	 */
	public WriteDataPoint(int index, int address, int type, String name, String descr, String lonTags, String unit)
	{
		super(index, address, type, name, descr, lonTags, unit);
	}
	
	@Override
	public boolean isWriteable()
	{
		return true;
	}
	
	public boolean isValid()
	{
		return m_isValid;
	}
	
	public boolean isModified()
	{
		return m_isModified;
	}
	
	public void resetModified()
	{
		m_isModified = false;
	}
	
	public Number getWriteValue()
	{
		return m_writeValue;
	}
	
	public int getIntWriteValue()
	{
		return m_writeValue.intValue();
	}
	
	public void setWriteValue(Number number)
	{
		// All setters share one path so the valid and modified flags are always set together.
		setWriteValueModified(number);
	}
	
	public void setWriteFloatValue(float number)
	{
		setWriteValueModified(number);
	}
	
	public void setWriteIntValue(int number)
	{
		setWriteValueModified(number);
	}
	
	private void setWriteValueModified(Number writeValue)
	{
		m_writeValue = writeValue;
		m_isValid = true;
		// Stays true until resetModified() is called, presumably after the value has been written.
		m_isModified = true;
	}
}
