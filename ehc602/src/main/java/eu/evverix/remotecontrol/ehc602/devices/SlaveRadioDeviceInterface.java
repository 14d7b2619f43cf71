package eu.evverix.remotecontrol.ehc602.devices;

/**
 * Radio slave: adds link quality and battery readings to the basic radio identity.
 */
public interface SlaveRadioDeviceInterface extends RadioDeviceInterface
{
	/**
	 * Get the RSSI value.
	 * 
	 * @return the RSSI value.
	 */
	public int getRssi();
	
	/**
	 * Get the TX Power value.
	 * 
	 * @return the TX Power.
	 */
	public int getTxPower();
	
	
	/**
	 * Check if the device is supplied by battery.
	 * 
	 * @return true: the device is supplied by battery.
	 */
	public boolean hasBattery();
	
	
	/**
	 * Get the battery state of charge.
	 * 
	 * @return the battery state of charge.
	 */
	public int getBatteryCharge();
	
	
	/**
	 * Get the battery voltage.
	 * 
	 * @return the battery voltage.
	 */
	public int getBatteryVoltage();
	
}
