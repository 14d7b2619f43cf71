/*
 * Lazily created single wrapper around the Wi-Fi button input pin, exported on first get(); a
 * reading of 0 counts as pressed and a read failing with IOException counts as not pressed.
 */
package eu.evverix.remotecontrol.ehc602.hal;

import java.io.IOException;

public class Button {
	
	private static Button m_instance = null;
	private Gpio m_button = null;
	
	protected Button() throws IOException {
		m_button = new Gpio(Gpio.WIFI_BUTTON_GPIO_NUM, Gpio.DIRECTION_IN);
	}
	
	public void clear() throws IOException {
		m_button.clear();
	}
	
	public static Button get() throws IOException {
		//NOTE: not safe for multi-thread access
		if (m_instance == null) {
			m_instance = new Button();
		}
		
		return m_instance;
	}
	
	public boolean isPressed() {
		try {
			return (m_button.get() == 0);
		}
		catch(IOException ex) {
			return false;
		}
	}
}
