package eu.evverix.remotecontrol.ehc602.devices;

/**
 * Interface of radio devices.
 */
public interface RadioDeviceInterface
{
	/**
	 * Get the product model.
	 * 
	 * @return the product model.
	 */
	public int getProductModel();
	
	/**
	 * Get the product version.
	 * 
	 * @return the product version.
	 */
	public int getProductVersion();
	
	/**
	 * Get the Serial Number.
	 * 
	 * @return the serial number as string.
	 */
	public String getSSN();
	
	/**
	 * Get the Frequency band.
	 * 
	 * @return the frequency as double.
	 */
	public double getFrequency();
	
}
