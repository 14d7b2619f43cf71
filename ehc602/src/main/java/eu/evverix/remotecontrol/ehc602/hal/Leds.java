/*
 * Controls six active-low LED outputs through a lazily created shared instance whose constructor
 * exports every pin. Release unexports one pin and nulls its slot, after which set ignores it and
 * get reports off until acquire exports it again.
 */
package eu.evverix.remotecontrol.ehc602.hal;

import java.io.IOException;

public class Leds {
	
	protected static Leds m_instance = null;
	
	public static final int NUM_MAX_LEDS = 6;
	
	public static final int LED_0 = 0;
	public static final int LED_1 = 1;
	public static final int LED_2 = 2;
	public static final int LED_3 = 3;
	public static final int LED_4 = 4;
	public static final int LED_5 = 5;
	
	public static final int LED_STATUS_OFF = 0;
	public static final int LED_STATUS_ON = 1;
	
	private Gpio[] m_leds = null;
	
	/**
	 * Indexed by the LED_0 to LED_5 numbers, mapping each to its GPIO pin.
	 */
	private static final int [] LED_GPIO_TABLE = { 
		Gpio.LED0_GPIO_NUM,
		Gpio.LED1_GPIO_NUM,
		Gpio.LED2_GPIO_NUM,
		Gpio.LED3_GPIO_NUM,
		Gpio.LED4_GPIO_NUM,
		Gpio.LED5_GPIO_NUM
	};
	
	protected Leds() throws IOException {
		m_leds = new Gpio [NUM_MAX_LEDS];
		for (int i = 0; i < NUM_MAX_LEDS; i++) {
			m_leds[i] = new Gpio(LED_GPIO_TABLE[i], Gpio.DIRECTION_OUT);
		}
	}
	
	public void clear() throws IOException {
		for(Gpio led : m_leds) {
			if (led != null) {
				led.clear();
			}
		}
	}
	
	/**
	 * Does nothing for an LED that already holds a pin, so repeated calls do not export it twice.
	 */
	public void acquire(int ledNum) throws IOException {
		if (ledNum < m_leds.length) {
			if (m_leds[ledNum] == null) {
				m_leds[ledNum] = new Gpio(LED_GPIO_TABLE[ledNum], Gpio.DIRECTION_OUT);
			}
		}
	}
	
	public void release(int ledNum) throws IOException {
		if (ledNum < m_leds.length) {
			if (m_leds[ledNum] != null) {
				m_leds[ledNum].clear();
				m_leds[ledNum] = null;
			}
		}
	}
	
	/**
	 * LED_STATUS_ON writes 0 and any other status writes 1, so set(LED_2, LED_STATUS_ON) drives
	 * that pin low.
	 */
	public void set(int ledNum, int status) throws IOException {
		// 0 means switch on
		int alignedStatus = (status == LED_STATUS_ON ? 0 : 1);
		
		if (ledNum < m_leds.length) {
			if (m_leds[ledNum] != null) {
				m_leds[ledNum].set(alignedStatus);
			}
		}
	}
	
	public int get(int ledNum) throws IOException {
		// 0 means switch on
		int result = LED_STATUS_OFF;
		
		if (ledNum < m_leds.length) {
			if (m_leds[ledNum] != null) {
				// The inverse of set: a pin reading 1 is off and a pin reading 0 is on.
				result = m_leds[ledNum].get() == 1 ? LED_STATUS_OFF : LED_STATUS_ON;
			}
		}
		return result;
	}
	
	
	public static Leds get() throws IOException {
		//NOTE: not safe for multi-thread access
		if (m_instance == null) {
			m_instance = new Leds();
		}
		
		return m_instance;
	}
}
