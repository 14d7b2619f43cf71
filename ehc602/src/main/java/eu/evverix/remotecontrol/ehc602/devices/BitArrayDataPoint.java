package eu.evverix.remotecontrol.ehc602.devices;

import java.util.ArrayList;
import java.util.List;

public class BitArrayDataPoint extends DataPoint {

	protected List<BitDataPoint> m_bits = null;

	/**
	 * Always built as TYPE_BITARRAY_16, so the type check in addBit passes for every instance of
	 * this class.
	 */
	public BitArrayDataPoint(int id, int address, String name, String descr, String tags, String unit) {
		super(id, address, TYPE_BITARRAY_16, name, descr, tags, unit);

		m_bits = new ArrayList<BitDataPoint>();
	}

	/**
	 * Add underlying bit
	 * @param id ID of datapoint
	 * @param bit bit number (0-15)
	 * @param name variable name
	 * @param descr variable description
	 * @param tags variable tags
	 */
	public void addBit(int id, int bit, String name, String descr, String tags) {
		if( m_type == TYPE_BITARRAY_16) {
			if( m_bits != null) {
				// Each bit shares the array's register address and reads its value from this array
				// on update.
				BitDataPoint bdp = new BitDataPoint(id, m_address, bit, name, descr, tags, this);

				m_bits.add(bdp);
			}
		}
	}

	/**
	 * @return bits generated from this bit array
	 */
	public List<BitDataPoint> getBits() {
		return m_bits;
	}

	/**
	 * Get MODBUS register value of the whole bit array
	 * @param regNo register number (relative to address member)
	 * @return register value, 0xFFFF if out of range
	 */
	@Override
	public int getRegister(int regNo) {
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
	
	@Override
	public void update() {
		// The array's own value has to be refreshed first, because each bit reads it back through
		// getIntValue.
		super.update();
		
		for( BitDataPoint bit : m_bits) {
			bit.update();
		}
	}

}
