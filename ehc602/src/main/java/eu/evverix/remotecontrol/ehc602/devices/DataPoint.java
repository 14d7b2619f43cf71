package eu.evverix.remotecontrol.ehc602.devices;

/**
 * Class for data point description. 
 */
public class DataPoint {
	
	public static final int DATA_OK = 0;
	public static final int DATA_UNKNOWN = 1;
	public static final int DATA_UNAVAILABLE = 2;
	public static final int DATA_ERROR = 3;
	
	public static final int TYPE_INT16 = 0;
	public static final int TYPE_INT32 = 1;
	public static final int TYPE_FLOAT32 = 2;
	public static final int TYPE_TEMPERATURE = 3;
	public static final int TYPE_BITARRAY_16 = 4;
	public static final int TYPE_BIT = 5;
	
	protected int m_id = 0;
	protected int m_address = 0;
	protected int m_type = 0;
	protected String m_name = null;
	protected String m_descr = null;
	protected String m_unit = null;
	protected String m_tags = null;
	protected int m_status = 0;
	
	/**
	 * The value is double-buffered: setters write m_newValue and only update() makes it visible to
	 * readers.
	 */
	protected Number m_value = 0;
	protected Number m_newValue = 0; //New value, applied on update()
	
	public DataPoint(int id, int address, int type, String name, String descr, String tags, String unit) {
		m_id = id;
		m_address = address;
		m_type = type;
		m_name = name;
		m_descr = descr;
		m_tags = tags;
		m_unit = unit;
	}
	
	public boolean isWriteable() {
		return false;
	}
	
	/**
	 * Reset the datapoint - status is unknown, value 0
	 */
	public void reset() {
		m_status = DATA_UNKNOWN;
		
		// Reset stores floats, so getValue returns a Float afterwards even for integer types.
		m_value = (0.0f);
		m_newValue = 0.0f;
	}
	
	public int getId() {
		return m_id;
	}
	
	public int getAddress() {
		return m_address;
	}
	
	/**
	 * @param regno MODBUS register number
	 * @return true if regno is part this datapoint, false otherwise
	 */
	public boolean inRange(int regno) {
		// A FLOAT32 at address 100 covers registers 100 and 101; register 102 is out of range.
		if( regno >= m_address && regno < (m_address + this.getSize()) )
			return true;
		else
			return false;
	}
	
	/**
	 * Get MODBUS single register (16 bits)
	 * @param regno MODBUS register address
	 * @return value (0xFFFF is returned in cases of invalid data)
	 */
	public int getRegister(int regno) {
		if( inRange(regno) == false )
			return 0xFFFF;
	
		// For INT32 the first register holds the high 16 bits of the int, the second the low 16 bits.
		if( m_type == TYPE_INT16)
			return getIntValue();
		else if( m_type == TYPE_INT32) {
			int ivalue = getIntValue();
			if( regno - m_address == 0)
				return (ivalue >> 16) & 0xFFFF;
			else
				return ivalue & 0xFFFF;
		}
		else if( m_type == TYPE_TEMPERATURE)
			return getAsTemperature();
		else if( m_type == TYPE_FLOAT32) {
			int ivalue = Float.floatToIntBits(m_value.floatValue());
			
			// The first register holds the high 16 bits of the IEEE float bits, the second the low
			// 16 bits.
			if( regno - m_address == 0)
				return (ivalue >> 16) & 0xFFFF;
			else
				return ivalue & 0xFFFF;
		}
		else
			return 0xFFFF;
	}
	
	/**
	 * @return size of value as count MODBUS registers
	 */
	public int getSize() {
		// Types without a case here, such as the bit types, count as one register.
		int size = 1;
		switch(m_type) {
		case TYPE_INT16:
			size = 1;
			break;
		case TYPE_INT32:
			size = 2;
			break;
		case TYPE_FLOAT32:
			size = 2;
			break;
		case TYPE_TEMPERATURE:
			size = 1;
			break;
		}
		
		return size;
	}
	
	protected int getAsTemperature() {
		// One decimal is kept by scaling by ten: 21.57 becomes 215, truncated toward zero.
		return (int)(m_value.floatValue() * 10);
	}
	
	public int getType() {
		return m_type;
	}
	
	public String getName() {
		return m_name;
	}
	
	public String getDescr() {
		return m_descr;
	}
	
	/**
	 * Change the description string
	 */
	public void setDescr(String descr) {
		m_descr = descr;
	}
	
	public String getUnit() {
		return m_unit;
	}
	
	public String getTags() {
		return m_tags;
	}
	
	public int getStatus() {
		return m_status;
	}
	
	/**
	 * Set status unavailable
	 */
	public void setUnavailable() {
		m_status = DATA_UNAVAILABLE;
	}
	
	/**
	 * Set status to error
	 */
	public void setError() {
		m_status = DATA_ERROR;
	}
	
	public Number getValue() {
		return m_value;
	}
	
	public int getIntValue() {
		return m_value.intValue();
	}
	
	/**
	 * Set variable value
	 * @param value new variable value
	 */
	public void setValue(Number value) {
		//Set to valid status
		m_status = DATA_OK;
		
		m_newValue = value; //Store the point
	}
	
	public void setFloatValue(float f) {
		//Set to valid status
		m_status = DATA_OK;
		
		m_newValue = f;
	}
	
	/**
	 * Set as temperature. This function convert the value to
	 * valid format - single register value with tenth.
	 */
	public void setAsTemperature(int temp) {
		// The inverse of getAsTemperature: 215 is stored as 21.5.
		setFloatValue(temp / 10.0f);
	}
	
	public void setIntValue(int i) {
		m_status = DATA_OK;
		
		m_newValue = i;
	}
	
	/**
	 * Refresh the value (i.e. set m_newValue as m_value)
	 */
	public void update() {
		m_value = m_newValue; //Set a new value
	}
	
}
