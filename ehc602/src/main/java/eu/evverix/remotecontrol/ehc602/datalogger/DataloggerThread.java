/*
 * Samples device readings into a local database at scheduled minutes and trims old data once a
 * day. A single instance, built by create(), runs on a Timer every 10 seconds. Its constructor
 * opens the database through DataloggerDb and turns the configured period into minute marks. When
 * datalogging is enabled, each tick first runs the daily purge-and-export check. It then writes
 * one row per valid device, for each enabled category, when the minute matches a mark.
 */
package eu.evverix.remotecontrol.ehc602.datalogger;

import eu.evverix.remotecontrol.ehc602.comm.MonitoringManager;
import eu.evverix.remotecontrol.ehc602.config.helpers.DataloggerConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.devices.DeviceModels;
import eu.evverix.remotecontrol.ehc602.devices.PhysicalDevice;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DataloggerThread extends TimerTask
{
	// Static elements
	private static DataloggerThread m_instance = null;
	private static final int THREAD_START_DELAY_TIME_MS = 0;
	/**
	 * The tick must be well under a minute so that every scheduled minute is seen by at least one
	 * run; at 10 s, each minute gets about six ticks.
	 */
	private static final int THREAD_PERIOD_TIME_S = 10;
	private static final int THREAD_PERIOD_TIME_MS = THREAD_PERIOD_TIME_S * 1000;
	protected static Timer m_threadTimer = null;
	
	private DataloggerDb m_db;
	/**
	 * scheduleLog() keeps only 15, 30 or 60 and turns any other configured value into 30.
	 */
	private int m_period = 0;

	// Daily check
	private static final int DAILY_CHECK_HOUR = 0;
	/**
	 * Latch that limits the purge and export to one run per check hour; any tick outside that hour
	 * clears it.
	 */
	private boolean m_dailyCheckDone = false;
	
	// Scheduler data
	private int[]	m_logSchedule = null;
	/**
	 * Stops the several ticks that fall inside one scheduled minute from logging more than once;
	 * m_logDoneAtMinute records that minute so leaving it re-arms the latch.
	 */
	private boolean m_logDone = false;
	private int		m_logDoneAtMinute = 0;	

	/**
	 * Only the first call builds the instance and starts the timer with no initial delay; later
	 * calls change nothing.
	 */
	public static void create()
	{
		if (m_instance == null)
		{
			m_instance = new DataloggerThread();
			m_threadTimer = new Timer();
			m_threadTimer.scheduleAtFixedRate(m_instance, THREAD_START_DELAY_TIME_MS, THREAD_PERIOD_TIME_MS);
		}
	}

	public static DataloggerThread get()
	{
		return m_instance;
	}
	
	/**
	 * The database is closed before the task is cancelled. m_instance is not cleared, so a later
	 * create() call will not start a new task.
	 */
	public static void stop()
	{
		if (m_instance != null)
		{
			m_instance.closeDb();
			boolean cancelled = m_instance.cancel();
			Logger.log("Thread cancelled : " + cancelled);
		}
	}
	/**
	 * The database is initialised before the schedule is built. The period is read only here, so a
	 * changed configuration takes effect only with a new instance.
	 */
	protected DataloggerThread()
	{
		m_db = DataloggerDb.get();
		m_db.init();
			
		scheduleLog();
	}
	
	@Override
	public void run()
	{
		// Nothing may escape a run, because an exception thrown out of a TimerTask ends the
		// Timer's thread and with it every later run.
		try
		{
			if (DataloggerConfigurationHelper.getEnabled())
			{
				dateDailyCheck();
				log();
			}
		}
		catch (Exception ex)
		{
			Logger.logException(ex);;
		}
	}
	
	public void closeDb()
	{
		m_db.close();
		Logger.log("Database closed");
	}
	
	private void scheduleLog()
	{
		m_period = DataloggerConfigurationHelper.getPeriod();
		// Each period maps to evenly spaced minute marks, e.g. 15 gives {0, 15, 30, 45}.
		switch (m_period)
		{
		case 60:
			m_logSchedule = new int[1];
			m_logSchedule[0] = 0;
			break;
		case 30:
			m_logSchedule = new int[2];
			m_logSchedule[0] = 0;
			m_logSchedule[1] = 30;
			break;
		case 15:
			m_logSchedule = new int[4];
			m_logSchedule[0] = 0;
			m_logSchedule[1] = 15;
			m_logSchedule[2] = 30;
			m_logSchedule[3] = 45;
			break;
		default:
			m_period = 30;
			m_logSchedule = new int[2];
			m_logSchedule[0] = 0;
			m_logSchedule[1] = 30;
			break;
		}
	}
	
	
	private void log()
	{
		Calendar cal = SysTime.getCalendar();
		int minute = cal.get(Calendar.MINUTE);
	
		// Example with period 15: at 10:15:03 minute 15 matches, and data is stamped with the
		// seconds set to zero. The latch is then set with minute 15, so the ticks at 10:15:13, :23
		// and so on are skipped. The first tick in minute 16 only clears the latch.
		if (m_logDone == false)
		{
			for (int idx = 0; idx < m_logSchedule.length; idx++)
			{
				if (m_logSchedule[idx] == minute)
				{
					cal.set(Calendar.SECOND, 0);
					Logger.log("Time for datalogging ...");
					logData(cal.getTime());
					m_logDone = true;
					m_logDoneAtMinute = minute;
					break;
				}
			}
		}
		else
		{
			if (minute != m_logDoneAtMinute)
			{
				m_logDone = false;
			}
		}
	}
	
	private void logData(Date timestamp)
	{
		// Without a monitoring manager, nothing is logged this round, yet log() still marks the
		// minute as done.
		MonitoringManager manager = MonitoringManager.get();
		if (manager != null)
		{
			// EMR
			if (DataloggerConfigurationHelper.getEmrEnabled())
			{
				PhysicalDevice[] emrs = manager.getDevicesList(DeviceModels.CATEGORY_EMR_THREE_PHASE);
				logDevices(emrs, DbTable.TABLE_ID_EMR, new DbRecordEmr(), timestamp);
				
				PhysicalDevice[] emrsMp = manager.getDevicesList(DeviceModels.CATEGORY_EMR_MONO_PHASE);
				logDevices(emrsMp, DbTable.TABLE_ID_EMR_MP, new DbRecordEmrMp(), timestamp);
			}
			
			// Sensors
			if (DataloggerConfigurationHelper.getSensorEnabled())
			{
				PhysicalDevice[] sensors = manager.getDevicesList(DeviceModels.CATEGORY_RADIO_SENSOR);
				logDevices(sensors, DbTable.TABLE_ID_SENSOR, new DbRecordSensor(), timestamp);
			}
			
			// GSPs
			if (DataloggerConfigurationHelper.getGspEnabled())
			{
				PhysicalDevice[] gsps = manager.getDevicesList(DeviceModels.CATEGORY_PULSE_COUNTER);
				logDevices(gsps, DbTable.TABLE_ID_GSP, new DbRecordGsp(), timestamp);
			}
			
			// Heat meters
			if (DataloggerConfigurationHelper.getMiscalEnabled())
			{
				PhysicalDevice[] miscals = manager.getDevicesList(DeviceModels.CATEGORY_HEAT_METER);
				logDevices(miscals, DbTable.TABLE_ID_HEAT_METER, new DbRecordHeatMeter(), timestamp);
			}			
			
			// Expansion modules
			if (DataloggerConfigurationHelper.getExpModuleEnabled())
			{
				PhysicalDevice[] moduleDevices = manager.getDevicesList(DeviceModels.CATEGORY_EXPANSION_MODULE);
				logDevices(moduleDevices, DbTable.TABLE_ID_EXP_MODULE, new DbRecordExpModule(), timestamp);
			}

			// CO2 Modbus sensors
			if (DataloggerConfigurationHelper.getCo2SensorEnabled())
			{
				PhysicalDevice[] co2Sensors = manager.getDevicesList(DeviceModels.CATEGORY_MODBUS_SENSOR);
				logDevices(co2Sensors, DbTable.TABLE_ID_MODBUS_SENSOR, new DbRecordModbusSensor(), timestamp);
			}

			// Actuators
			if (DataloggerConfigurationHelper.getActuatorEnabled())
			{
				PhysicalDevice[] actuators = manager.getDevicesList(DeviceModels.CATEGORY_ACTUATOR);
				logDevices(actuators, DbTable.TABLE_ID_ACTUATOR, new DbRecordActuator(), timestamp);
			}

			// RFGs
			if (DataloggerConfigurationHelper.getRFGEnabled())
			{
				PhysicalDevice[] RFGs = manager.getDevicesList(DeviceModels.CATEGORY_RFG);
				logDevices(RFGs, DbTable.TABLE_ID_RFG, new DbRecordRFG(), timestamp);
			}
		}
	}
	
	
	/**
	 * One record object is refilled and inserted for each device. Field 0 takes the UUID and field
	 * 1 the shared timestamp; the cloud data starts at field 2 and is cut off at the record's
	 * field count. Null entries and devices without valid data are skipped.
	 */
	private void logDevices(PhysicalDevice[] devices, int tableId, DbRecord data, Date timestamp)
	{
		if (devices != null)
		{
			for (PhysicalDevice dev : devices)
			{
				if (dev != null && dev.hasValidData())
				{
					String[] cloudData = dev.getCloudData();
					
					data.add(0, dev.getUUID().toString());
					data.add(1, SysTime.getTimeStampDb(timestamp));
					data.add(2, cloudData);
					
					DbTable dbTable = m_db.getTableData(tableId);
					dbTable.insert(data);
				}
			}
		}
	}
	
	// DAILY TASKS
	
	private void dateDailyCheck() throws IOException, InterruptedException
	{
		Calendar cal = SysTime.getCalendar();
		// The check runs on the first tick whose hour equals DAILY_CHECK_HOUR; a tick in any other
		// hour re-arms it.
		int hour = cal.get(Calendar.HOUR);
		
		if (hour == DAILY_CHECK_HOUR)
		{
			if (m_dailyCheckDone == false)
			{
				// The cutoff is the current time minus the configured retention, e.g. 30 days
				// back; data tables then drop rows stamped strictly earlier.
				cal.add(Calendar.DAY_OF_MONTH, -DataloggerConfigurationHelper.getMaxDaysStored());
				String timeStampDb = SysTime.getTimeStampDb(cal.getTime());
				deleteOlderRecords(timeStampDb);
				
				m_dailyCheckDone = true;
				
				// The records kept are exported as zipped CSV into the FTP folder
				DataloggerExportManager.get().reset();
				DataloggerExportManager.get().setOutput(DataloggerExportManager.OUTPUT_FTP);
				DataloggerExportManager.get().addAllTables();
				DataloggerExportManager.get().export();
			}
		}
		else
		{
			m_dailyCheckDone = false;
		}
	}
	
	private void deleteOlderRecords(String timestampDb)
	{
		DbTableData[] dbTables = DataloggerDb.get().getAllTableData();
		
		for (DbTableData table : dbTables)
		{
			table.deleteOlderRecords(timestampDb);
		}
	}
}
