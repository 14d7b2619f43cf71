/*
 * Maps the five serial port ids to their device paths and back, and switches the bus terminators
 * of the two RS485 ports through output pins exported when the class loads. Terminator calls index
 * the pin array by port id, so only RS485_PORT_1 and RS485_PORT_2 have one; for other ids the
 * setters do nothing and isTerminatorSet reports false.
 */
package eu.evverix.remotecontrol.ehc602.hal;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;

public class Uarts {
	
	public static final int NUM_PORTS = 5;
	
	public static final int RS485_PORT_1 = 0;
	public static final int RS485_PORT_2 = 1;
	public static final int C_BUS_PORT = 2;
	public static final int MBUS_PORT = 3;
	public static final int TEST_PORT = 4;
	
	public static final String RS485_PORT_1_NAME = "/dev/ttyUSB1";
	public static final String RS485_PORT_2_NAME = "/dev/ttyUSB2";
	public static final String CBUS_PORT_NAME = "/dev/ttyUSB0";
	public static final String MBUS_PORT_NAME = "/dev/ttyAMA1";
	public static final String TEST_PORT_NAME = "/dev/ttyAMA0";

	/**
	 * Indexes 0 and 1 match RS485_PORT_1 and RS485_PORT_2; a slot stays null if exporting its pin
	 * failed during class loading, and the null checks below then treat that port as having no
	 * terminator.
	 */
	private static Gpio[] m_portTerminators = null;
	
	static {
		m_portTerminators = new Gpio [2];
		try {
			m_portTerminators[0] = new Gpio(Gpio.RS485_1_TERM_GPIO_NUM, Gpio.DIRECTION_OUT);
			m_portTerminators[1] = new Gpio(Gpio.RS485_2_TERM_GPIO_NUM, Gpio.DIRECTION_OUT);
		}
		catch(IOException ex) {
			Logger.logException(ex);
		}
	}
	
	public static void clear() throws IOException {
		for(Gpio port : m_portTerminators) {
			if (port != null) {
				port.clear();
			}
		}
	}
	
	/**
	 * For example getPortName(MBUS_PORT) gives /dev/ttyAMA1; an id outside 0 to 4 throws
	 * IllegalArgumentException.
	 */
	public static String getPortName(int portId) {
		String result = null;
		switch(portId) {
			case RS485_PORT_1:
				result = RS485_PORT_1_NAME;
				break;
			case RS485_PORT_2:
				result = RS485_PORT_2_NAME;
				break;
			case C_BUS_PORT:
				result = CBUS_PORT_NAME;
				break;
			case MBUS_PORT:
				result = MBUS_PORT_NAME;
				break;
			case TEST_PORT:
				result = TEST_PORT_NAME;
				break;
				default:
					throw new IllegalArgumentException("Invalid port: " + portId);
		}
		
		return result;
	}
	
	/**
	 * Unknown names return -1 rather than throwing, unlike getPortName.
	 */
	public static int getPortId(String portName) {
		if (portName.equals(RS485_PORT_1_NAME)) {
			return RS485_PORT_1;
		}
		if (portName.equals(RS485_PORT_2_NAME)) {
			return RS485_PORT_2;
		}
		else if (portName.equals(CBUS_PORT_NAME)) {
			return C_BUS_PORT;
		}
		else if (portName.equals(MBUS_PORT_NAME)) {
			return MBUS_PORT;
		}
		else if (portName.equals(TEST_PORT_NAME)) {
			return TEST_PORT;
		}
		
		return -1;
	}
	
	/**
	 * Reads the pin first and writes only when it differs from the wanted state, so a terminator
	 * that already matches is left untouched.
	 */
	public static void checkTerminatorStatus(int portId, boolean onOff) throws IOException {
		if (isTerminatorSet(portId) != onOff) {
			if (onOff) {
				setTerminator(portId);
			}
			else {
				clearTerminator(portId);
			}
		}
	}
	
	public static boolean isTerminatorSet(int portId) throws IOException {
		int result = 0;
		if (portId < m_portTerminators.length) {
			if (m_portTerminators[portId] != null) {
				result = m_portTerminators[portId].get();
			}
		}
		return (result == 1);
	}
	
	public static void setTerminator(int portId) throws IOException {
		if (portId < m_portTerminators.length) {
			if (m_portTerminators[portId] != null) {
				m_portTerminators[portId].set(1);
			}
		}
	}
	
	public static void clearTerminator(int portId) throws IOException {
		if (portId < m_portTerminators.length) {
			if (m_portTerminators[portId] != null) {
				m_portTerminators[portId].set(0);
			}
		}
	}
}
