/*
 * Seven-field device record with named accessors, in the field order id, category, model,
 * connection, address, protocol, description.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

public class DbRecordDevice extends DbRecord
{
	public DbRecordDevice()
	{
		super(7);
	}
	
	public void setId(String id)
	{
		add(0, id);
	}

	public String getId()
	{
		return getString(0);
	}

	
	public void setCategory(String category)
	{
		add(1, category);
	}

	public String getCategory()
	{
		return getString(1);
	}
	
	public void setModel(String model)
	{
		add(2, model);
	}

	/**
	 * The model is stored as text but read back by parsing it as an int, so a non-numeric model
	 * makes this throw NumberFormatException.
	 */
	public int getModel()
	{
		return getInt(2);
	}

	public void setConnection(String connection)
	{
		add(3, connection);
	}

	public String getConnection()
	{
		return getString(3);
	}

	public void setAddress(int address)
	{
		add(4, address);
	}

	public int getAddress()
	{
		return getInt(4);
	}
	
	public void setDescription(String description)
	{
		add(6, description);
	}

	public String getDescription()
	{
		return getString(6);
	}

	public String getProtocol()
	{
		return getString(5);
	}

	public void setProtocol(String protocol)
	{
		add(5, protocol);
	}
}
