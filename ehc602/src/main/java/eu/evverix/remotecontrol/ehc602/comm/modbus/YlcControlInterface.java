/*
 * Gives implementors int constants, implicitly public static final, named for Modbus polling,
 * delay and timeout milliseconds, plus setDelay and resetDelay for adjusting a delay.
 */
package eu.evverix.remotecontrol.ehc602.comm.modbus;

public interface YlcControlInterface {
	int MODBUS_POLLING_DELAY_MS = 250;
	int MODBUS_COMM_DELAY_LOW_MS = 60;
	int MODBUS_COMM_DELAY_MEDIUM_MS = 250;
	int MODBUS_COMM_DELAY_HIGH_MS = 300;
	int MODBUS_COMM_TIMEOUT_STD_MS	= 5000;
	int MODBUS_COMM_TIMEOUT_MEDIUM_MS = 7500;
	int MODBUS_COMM_TIMEOUT_HIGH_MS = 10000;

	abstract public void setDelay(int delay);
	abstract public void resetDelay();
}
