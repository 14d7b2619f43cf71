/*
 * Lazily created single wrapper for the M-Bus overcurrent input pin, exported on first get();
 * getValue returns the raw 0 or 1 reading and passes read failures to the caller.
 */
package eu.evverix.remotecontrol.ehc602.hal;

import java.io.IOException;

public class MbusOvercurrent {
	
	protected static MbusOvercurrent m_instance = null;
	private Gpio m_gpio = null;
	
	protected MbusOvercurrent() throws IOException {
		m_gpio = new Gpio(Gpio.MBUS_OVERCURRENT_GPIO_NUM, Gpio.DIRECTION_IN);
	}
	
	public static MbusOvercurrent get() throws IOException {
		//NOTE: not safe for multi-thread access
		if (m_instance == null) {
			m_instance = new MbusOvercurrent();
		}
		
		return m_instance;
	}
	
	public int getValue() throws IOException { 
		return m_gpio.get();
	}
}
