/*
 * Holds one table row as an array of text values addressed by index; the subclasses only fix the
 * field count.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

public class DbRecord
{
	protected String[]	m_fieldValues;
	protected int		m_numFields = 0;
	
	public DbRecord(int numFields)
	{
		m_fieldValues = new String[numFields];
		m_numFields = numFields;
	}
	
	public int getNumFields()
	{
		return m_numFields;
	}
	
	/**
	 * Indices at or beyond the field count are ignored here and in the other add methods.
	 */
	public void add(int fieldIndex, int value)
	{
		if (fieldIndex < m_fieldValues.length)
		{
			m_fieldValues[fieldIndex] = Integer.toString(value);
		}
	}

	public void add(int fieldIndex, String value)
	{
		if (fieldIndex < m_fieldValues.length)
		{
			m_fieldValues[fieldIndex] = value;
		}
	}
	
	/**
	 * Values go into consecutive fields until either array ends, e.g. 5 values from index 2 into 4
	 * fields fill only fields 2 and 3.
	 */
	public void add(int firstFieldIndex, String[] values)
	{
		for (int idx = 0; idx < values.length && firstFieldIndex + idx < m_fieldValues.length; idx++)
		{
			m_fieldValues[firstFieldIndex + idx] = values[idx];
		}
	}
	
	/**
	 * The stored text is parsed; an index out of range gives 0, and a null or non-numeric field
	 * throws NumberFormatException.
	 */
	public int getInt(int fieldIndex)
	{
		int value = 0;
		if (fieldIndex < m_fieldValues.length)
		{
			value =  Integer.parseInt(m_fieldValues[fieldIndex]);
		}
		return value;
	}
	
	public String getString(int fieldIndex)
	{
		String value = null;
		if (fieldIndex < m_fieldValues.length)
		{
			value = m_fieldValues[fieldIndex];
		}
		return value;
	}
	
	public String[] getFields()
	{
		return m_fieldValues;
	}
}
