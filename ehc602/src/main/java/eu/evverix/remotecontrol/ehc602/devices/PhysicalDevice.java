package eu.evverix.remotecontrol.ehc602.devices;

import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * PhysicalDevice class. Base class of devices implementing the polling process.<br>
 * This class represents a single physical device (meter/slave).
 * This class exposes methods to handle the polling procedure of a physical device.<br>
 * Data storage is left to subclasses.
 * 
 * <p> This class has some fields:
 * <ul>
 * <li>m_lastError: latest error occurred during polling of this device.
 * <li>m_errorsCounter: number of consecutive errors occurred during polling of this device.
 * <li>m_lastReadTime: time of the latest successful polling.
 * <li>m_statsNumErrorPackets: total number of errors detected.
 * <li>m_statsNumSuccessPackets: total number of successful polling cycles.
 * </ul>
 * 
 * <p>Error conditions are coded with negative numbers. 
 * 
 */
public abstract class PhysicalDevice extends BaseDevice
{
	/** PollingPeriod parameter value to indicate that the device is always polled */
	public static final int POLLING_PERIOD_ALWAYS = 0;
	/**
	 * Minutes; not referenced by the code here, the polling scheduler decides how it is applied.
	 */
	protected static final int READ_SUSPENDED_TIME_MIN = 5;
	/**
	 * Consecutive-error threshold; m_errorsCounter is compared against it outside this class.
	 */
	protected static final int NUM_MAX_CONSECUTIVE_ERRORS = 3;
	
	/**
	 * Values of m_status, distinct from the negative ERROR_* codes kept in m_lastError.
	 */
	public static final int DEVICE_STATUS_OK = 0;
	public static final int DEVICE_STATUS_ERROR = 1;
	public static final int DEVICE_STATUS_UNKNOWN = 2;
	
	
	/** Not available data string */
	public static final String NOT_AVAILABLE_STR = "N/A";
	
	/**
	 * Sentinel for "no suspension active"; negative so it cannot collide with a real remaining
	 * time.
	 */
	public static final int READ_NOT_SUSPENDED = -1;
	
	/**
	 * Milliseconds, passed as the receive timeout of each command in sendCommands().
	 */
	public static final int DEFAULT_RECV_TIMEOUT = 2000;

	/** Device status: no error */
	public static final int ERROR_NONE = 0;
	
	/** Device status: disabled */
	public static final int ERROR_DISABLED = -1;
	/** Device status: polling procedure failed due to device reply timeout */
	public static final int ERROR_TIMEOUT = -2;
	/** Device status: polling procedure failed due to devices reply malformed */
	public static final int ERROR_CRC = -3;
	/** Device status: polling procedure failed due to unknown reason */
	public static final int ERROR_UNKNOWN = -4;
	/** Device status: local configuration mismatch with remote device configuration */
	public static final int ERROR_CONFIG_MISMATCH = -5;
	
	/**
	 * Stays UNKNOWN until the first readData() attempt completes one way or the other.
	 */
	protected int m_status = DEVICE_STATUS_UNKNOWN;
	/** Records the number of consecutive errors detected. Reset to 0 upon successful read. */
	protected int m_errorsCounter = 0;
	/** Records the latest error detected. Reset to 0 upon successful read. */
	protected int m_lastError = ERROR_NONE;
	/**
	 * Empty rather than null, so callers can use getLastErrorMessage() without a null check.
	 */
	protected String m_lastErrorMessage = new String();
	/**
	 * Stays null until the first successful read; getMinutesFromLastRead() and
	 * getLastCycleReadTime() test for that.
	 */
	protected Calendar m_lastReadTime = null;
	/** Single device polling start time */
	protected Calendar m_lastReadTimeTemp = null;
	
	/**
	 * Lifetime counters, never reset here, unlike m_errorsCounter.
	 */
	protected int m_statsNumSuccessPackets = 0;
	protected int m_statsNumErrorPackets = 0;
	
	/**
	 * Forced reads still count in m_statsNumErrorPackets but do not advance m_errorsCounter.
	 */
	protected boolean m_forcedRead = false;
	
	/**
	 * Set by beginRead(), cleared by both validateDataRead() and errorDetected(), so it never
	 * stays true after readData() returns.
	 */
	protected boolean m_readOngoing = false;
	
	/** Has some data available */
	protected boolean m_validData = false;
	
	protected int m_recvTimeout = DEFAULT_RECV_TIMEOUT;
	
	/**
	 * Minutes; getPollingPeriodSec() multiplies by 60, e.g. 15 gives 900.
	 */
	protected int m_pollingPeriodMin = POLLING_PERIOD_ALWAYS;
	
	public PhysicalDevice(int address, UUID uuid, String category, String model, int baudrate, int parity, String description, BaseDevice parent)
	{
		super(address, uuid, category, model, baudrate, parity, description, parent);
	}
	
	public PhysicalDevice(int address, UUID uuid, String category, String model, String description, BaseDevice parent)
	{
		super(address, uuid, category, model, description, parent);
	}
	
	public void setPollingPeriod(int pollingPeriod)
	{
		m_pollingPeriodMin = pollingPeriod;
	}
	
	public int getPollingPeriod()
	{
		return m_pollingPeriodMin;
	}
	
	public int getPollingPeriodSec()
	{
		// No overflow guard; values above 35791394 minutes overflow int.
		return m_pollingPeriodMin*60;
	}
	
	public boolean readData()
	{
		return readData(false);
	}
	
	/**
	 * Any exception from connect to disconnect is turned into an errorDetected() call, so this
	 * never throws and returns false on failure.
	 */
	public boolean readData(boolean forcedRead)
	{
		boolean success = false;
		
		try {
			Logger.log("Read device (slave: "+ m_address + ")");
			
			// Must come first: it records the start time that validateDataRead() copies to
			// m_lastReadTime.
			beginRead(forcedRead);
			
			connect();
			
			sendCommands();
			
			Logger.log("Read device OK");
			
				// Runs before disconnect(), so a failure in updateData() or disconnect() goes to
				// the catch even after "Read device OK" was logged.
				validateDataRead();
				
			disconnect();
			
			// inter-frame delay
    		Thread.sleep(50);
			
			success=true;
		}
		catch(Exception e) {
			Logger.log("Read device " + m_id + " address = " + m_address + " failed!", 3);
			Logger.logException(e);
			// The error code comes from the connection's last recorded error, not from the
			// exception itself, so a parse exception may be reported as the preceding transport
			// error or as ERROR_UNKNOWN.
			errorDetected(decodeConnectionError(m_protocol.getConnection().getStats().getLastError()), e.getMessage());
			try {
				disconnect();
			}
			catch(Exception ex) {
				Logger.logException(ex);
			}
		}
		return success;
	}
	
	protected void sendCommands() throws Exception
	{
		// The command's position in this array is the index passed to parse(), so order must match
		// what parse() expects.
		byte[][] commandPool =  getCommands();
    	for (int command = 0; command < commandPool.length; command++) {
    		// send command and parse response
    		parse(command, sendAndRecv(commandPool[command], m_baudrate, m_parity, m_recvTimeout, m_protocol));
    	}
	}
	
	/**
     * Convert the cause of connection failure to an error understandable by the framework.
     * I.e.: CRC stands for a received message was not consistent. Timeout stands for a read operation timeout elapsed with not uart activity.
     * 
     * @param connectionError the last connection error code (1 = timeout, 2 = CRC error).
     * 
     * @return an error code understandable by the framework (error during read operation).
     */
    protected int decodeConnectionError(int connectionError)
    {
    	// Any code other than 1 or 2, including 0, maps to ERROR_UNKNOWN.
    	int error = ERROR_UNKNOWN;
    	
    	if(connectionError == 1)
    		error = ERROR_TIMEOUT;
    	else if(connectionError == 2)
    		error = ERROR_CRC;
    	
    	return error;
    }
	
	/**
	 * Executed when an error occurs during the read operations of a device.
	 * Updates the error statistics, marks the data as in error and sets the device status to "error".
	 * 
	 */
	public void errorDetected(int error, String message)
	{
		// A forced read outside the schedule must not push the device toward the consecutive-error
		// threshold.
		if(!m_forcedRead)
			m_errorsCounter++;
		
		m_statsNumErrorPackets++;
		
		m_lastError = error;
		m_lastErrorMessage = message;
		
		// Marks every data point as in error so stale values are not served as current.
		setDataError();
		
		m_readOngoing = false;
		m_status = DEVICE_STATUS_ERROR;
	}
	
	protected abstract void clearData();
	
	protected abstract void setDataError();
		
	/**
	 * Returns the current read status
	 * 
	 * @return the read status [read ongoing = true or finished = false]
	 */
	public boolean isReadOngoing()
	{
		return m_readOngoing;
	}
	
	/**
	 * Returns the number on consecutive failures on data read.
	 * 
	 * @return the number corresponding to the number of consecutive failures on data reading.
	 */
	public int getNumConsecutiveErrors()
	{
		return m_errorsCounter;
	}
	
	/**
	 * Returns the amount of time which is elapsed from the last successful data reading.
	 * 
	 * @return the elapsed time in minutes, or 0xFFFF if no successful reading was done
	 */
	public int getMinutesFromLastRead()
	{
		if(m_lastReadTime != null) {
			// E.g. 150000 ms elapsed gives 150000/1000/60 = 2.
			int minutesFromLastRead = (int)((SysTime.now() - m_lastReadTime.getTime().getTime())/1000/60);
			return minutesFromLastRead;
		}
		else
			return 0xFFFF;
	}
	
	/**
	 * @return the error code which caused the last reading to fail
	 */
	public int getLastError()
	{
		return m_lastError;
	}
	
	/**
	 * @return the error message which caused the last reading to fail
	 */
	public String getLastErrorMessage()
	{
		return m_lastErrorMessage;
	}
	
	
	/**
	 * Returns the time at which the last read cycle completed successfully.
	 * 
	 * @return time of read cycle completion. May be null if no successfull reading was done.
	 */
	public Date getLastCycleReadTime()
	{
		return m_lastReadTime == null ? null : m_lastReadTime.getTime();
	}
	
	public Calendar getLastReadTime()
	{
		return m_lastReadTime;
	}
	
	/**
	 * Should be called after data reading validation for a single device.
	 * 
	 */
	public void validateDataRead()
	{
	    // Update all point related to this device
		updateData();
		
		m_validData = true;
		m_lastError = ERROR_NONE;
		m_lastErrorMessage = new String();
		m_statsNumSuccessPackets++;
		
		// Uses the time the read started, not when it finished.
		m_lastReadTime = m_lastReadTimeTemp;
		m_errorsCounter = 0;
		
		m_readOngoing = false;
		m_status = DEVICE_STATUS_OK;
	}
	
	/**
	 * Retrieve the data value given its index in the device internal array.
	 * 
	 * @param the data index in the array.
	 * @return the data value.
	 */
	public abstract Number getData(int index);
	
	/**
	 * Retrieve the data list to be uploaded to the cloud.
	 * 
	 * @return the data list as String[].
	 */
	public abstract String[] getCloudData();
	
	public int getStatus()
	{
		return m_status;
	}
	
	public boolean hasValidData()
	{
		return m_validData;
	}
	
	public int getCommunicationSuccessNum()
	{
		return m_statsNumSuccessPackets;
	}
	
	public int getCommunicationFailedNum()
	{
		return m_statsNumErrorPackets;
	}
	
	public int getCommunicationTotalNum()
	{
		return m_statsNumSuccessPackets + m_statsNumErrorPackets;
	}
	
	public double getCommunicationSuccessPerc()
	{
		// Double so the division below is not integer division; e.g. 3 successes of 4 gives 75.0.
		double total = m_statsNumSuccessPackets + m_statsNumErrorPackets;
		double perc = 0.0d;
		// Avoids 0/0 giving NaN before any poll has run.
		if(total > 0)
			perc = m_statsNumSuccessPackets/total*100.0d;
		return perc;
	}
	
	/**
	 * Add the logic to convert raw data to data points.
	 * This can be done inside the parse method too.
	 */
	protected abstract void updateData();
		
	public void beginRead(boolean forcedRead)
	{
		m_readOngoing = true;
		// Kept separate from m_lastReadTime so a failed read leaves the last good time unchanged.
		m_lastReadTimeTemp = SysTime.getCalendar();
		m_forcedRead = forcedRead;
	}
	
	/**
	 * Parse the response byte array read through serial port from the slave device.
	 * Use of an array of bytes prevents string formatting issues to be made before subclass parsing logic. So, this method
	 * should work only on bytes.
	 * 
	 * @param the array of bytes incoming from the slave device related to a polling command associated with the command index.
	 */
	public abstract void parse(int commandIndex, byte[] buffer) throws Exception;
	
	/**
	 * This must return an array containing all command to be polled.
	 * 
	 * @return an array containing all command to be polled.
	 */
	public abstract byte[][] getCommands() throws Exception;
	
}
