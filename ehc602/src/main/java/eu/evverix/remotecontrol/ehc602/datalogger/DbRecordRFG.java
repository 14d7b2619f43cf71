/*
 * Record of 12 fields, filled by the datalogger for RFG devices.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

public class DbRecordRFG extends DbRecord
{
	public DbRecordRFG()
	{
		super(12);
	}
}
