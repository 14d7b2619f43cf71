package eu.evverix.remotecontrol.ehc602.devices;

/**
 * Register numbers are passed straight through; the range each device accepts is up to the
 * implementation.
 */
public interface EditableDeviceInterface {

	/**
	 * Set device's holding register
	 */
	public void setHoldingReg(int reg, int data);

	/**
	 * Get device's holding reg
	 */
	public int getHoldingReg(int reg);
	
	/**
	 * @return true if the device is ready to be written to
	 */
	public boolean writeReady();
	
	/**
	 * Notify device that it has been written to
	 */
	public void resetWrite();
}
