package eu.evverix.remotecontrol.ehc602.devices;

/**
 * Class implementing variable which is part of BitArrayDataPoint variable.
 */
public class BitDataPoint extends DataPoint {

	protected int m_bit = 0;
	protected BitArrayDataPoint m_parent = null;

	/**
	 * Constructor
	 * @param id values ID
	 * @param address register address containing whole bit array
	 * @param bit number of bit
	 * @param name variable name
	 * @param descr variable description
	 * @param tags variable tags
	 * @param parent parent - bitArrayDataPoint object
	 */
	public BitDataPoint(int id, int address, int bit, String name, String descr, String tags, BitArrayDataPoint parent) {
		super(id, address, TYPE_BIT, name, descr, tags, "");

		m_bit = bit;
		m_parent = parent;
	}

	/**
	 * @return bit no.
	 */
	public int getBit() {
		return m_bit;
	}

	/**
	 * Get register
	 * @param regNo register number (must be equal to address member)
	 */
	@Override
	public int getRegister(int regNo) {
		// Returns the bit as 0 or 1 in a single register; any other register number gives 0xFFFF.
		if( !inRange(regNo) ) 
			return 0xFFFF;

		//Generate data by update method
		return getIntValue();
	}

	/**
	 * @return 16 bits - one register
	 */
	@Override
	public int getSize() {
		return 1;
	}

	/**
	 * Refresh variable value
	 */
	@Override
	public void update() {
		// Bit 3 of a parent value of 0x0008 gives 1; any other parent value with bit 3 clear gives
		// 0.
		if( m_parent != null) {
			int data = m_parent.getIntValue();

			if( (data & (1 << m_bit) ) != 0) {
				m_value = 1;
			}else {
				m_value = 0;
			}
		}
	}
}
