/*
 * Reads a three-bit board revision from three input pins, all exported when the shared instance is
 * first created by the synchronized get().
 */
package eu.evverix.remotecontrol.ehc602.hal;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;

public class HardwareRevision {
	
	private static HardwareRevision m_instance = null;
	
	private Gpio m_hwVersion0 = null;
	private Gpio m_hwVersion1 = null;
	private Gpio m_hwVersion2 = null;
	
	public HardwareRevision() throws IOException {
		m_hwVersion0 = new Gpio(Gpio.HW_VERSION_0_GPIO_NUM, Gpio.DIRECTION_IN);
		m_hwVersion1 = new Gpio(Gpio.HW_VERSION_1_GPIO_NUM, Gpio.DIRECTION_IN);
		m_hwVersion2 = new Gpio(Gpio.HW_VERSION_2_GPIO_NUM, Gpio.DIRECTION_IN);
	}
	
	public static synchronized HardwareRevision get() throws IOException {
		if (m_instance == null) {
			m_instance = new HardwareRevision();
		}
		
		return m_instance;
	}
	
	public int getVersion() {
		int result = 0;
		try {
			// Pins 0, 1 and 2 supply bits 0, 1 and 2, plus one, giving 1 to 8; readings 1, 0, 1
			// give 1 + 0 + 4 + 1 = 6, while a failed read logs and returns 0.
			result = m_hwVersion0.get() + (m_hwVersion1.get() << 1) + (m_hwVersion2.get() << 2) + 1;
			
			Logger.log("H/W revision: " + result);
		}
		catch (IOException ex) {
			Logger.logException(ex);
		}
		
		return result;
	}
	
	public void clear() throws IOException {
		m_hwVersion0.clear();
		m_hwVersion1.clear();
		m_hwVersion2.clear();
	}

}
