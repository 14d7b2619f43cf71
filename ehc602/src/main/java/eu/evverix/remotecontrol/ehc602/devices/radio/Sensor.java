/*
 * Abstract base for battery-powered radio sensors that turns raw 16-bit register arrays into
 * sensor state and measurement data points. The parse methods unpack registers into protected
 * fields. The silence time taken from compact register 2 then controls everything else: how
 * setDataFromReg fills each data point, what getStatus and getLastErrorDetail report, and whether
 * the diagnostic getters return real values or 0 and "--". Subclasses supply parseCompactRegs,
 * checkModel and getProbePeriod. Compact register 2 should be parsed before values are stored with
 * setDataFromReg, and endRead called after parsing, because both read the silence-time state that
 * register leaves behind. getRegister exposes the data points below index 10 and seven diagnostics
 * from index 10 upward.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.BitArrayDataPoint;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.devices.PhysicalDevice;
import eu.evverix.remotecontrol.ehc602.devices.SlaveRadioDeviceInterface;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.util.UUID;

/**
 * Sensors sort by ascending address through compareTo.
 */
public abstract class Sensor extends VirtualDevice implements SlaveRadioDeviceInterface, Comparable<Sensor> {
	/**
	 * Size of m_data; each index constant below is a slot in it, 0 to 6.
	 */
	public static final int NUM_MEASURES=7;
	
	public static final int TEMPERATURE=0;
	public static final int HUMIDITY=1;
	
	
	public static final int CO2=2;
	public static final int PULSE_COUNT_1=3;
	public static final int PULSE_COUNT_2=4;
	public static final int ALARMS=5;
	public static final int VALVE_STATUS=6;
		
	/**
	 * Register indexes from 10 upward are diagnostics 0..6 in getRegister, so the last is 10 + 7 -
	 * 1 = 16, and getRegistersSize returns 17.
	 */
	public static final int DIAGNOSTICS_OFFSET=10;
	public static final int DIAGNOSTIC_REGS_SIZE=7;

	protected static final String DP_NAME_Temperature="temperature";
	protected static final String DP_NAME_Humidity="humidity";
	protected static final String DP_NAME_CO2="co2";
	protected static final String DP_NAME_Alarm_NTC_Error="almNtcError";
	protected static final String DP_NAME_Alarm_Battery_Replace="almBatteryReplace";
	protected static final String DP_NAME_Alarm_Battery_Empty="almBatteryEmpty";
	protected static final String DP_NAME_Alarm_Motor_Timeout="almMotorTimeout";
	protected static final String DP_NAME_Alarm_Motor_Blocked="almMotorBlocked";
	protected static final String DP_NAME_Alarm_Radio_Comm="almRadioComm";
	
	
	/**
	 * Silence-time sentinels; the code compares against the literals 0xfe and 0xff, which hold the
	 * same values.
	 */
	public static final int CODICE_SONDA_DISABILITATA = 0xFE;
	public static final int CODICE_SONDA_CHE_NON_HA_ANCORA_TRASMESSO = 0xFF;
	/**
	 * Stored as a data point value when the probe is disabled or silent, and returned by
	 * getRegister for unmapped indexes; formatTemperature and formatValue recognise this value and
	 * ERR_PROBE_ERROR.
	 */
	public static final int ERR_PROBE_NOT_PRESENT = 0xFFFF;
	public static final int ERR_PROBE_ERROR = 0xFFFE;
	public static final int ERR_PROBE_NOT_PRESENT_CLOUD = -999998;
	public static final int ERR_PROBE_ERROR_CLOUD = -999999;
	public static final int DATA_NOT_PRESENT_DATALOGGER = -10000;
	public static final int ERR_PROBE_NOT_PRESENT_DATALOGGER = -10001;
	public static final int ERR_PROBE_ERROR_DATALOGGER = -10002;

	public static final int MODELLO_SONDA_NESSUNO = 0;
	public static final int MODELLO_SONDA_TEMPERATURA = 1;
	public static final int MODELLO_SONDA_TEMPERATURA_TERMOSTATO = 2;
	public static final int MODELLO_SONDA_TEMPERATURA_UMIDITA = 3;
	public static final int MODELLO_SONDA_TEMPERATURA_CO2_THERMOKON_WRF04CO2VV = 4;
	public static final int MODELLO_SONDA_IMPULSIVA = 5;
	public static final int MODELLO_SONDA_COP = 6;
	public static final int MODELLO_SONDA_ATR = 7;

	public static final int MODELLO_SONDA_ESE00015 = 0;
	public static final int VERSIONE_SONDA_ESE00015 = 15;

	public static final int MODELLO_SONDA_ESE0C015 = 1;
	public static final int VERSIONE_SONDA_ESE0C015 = 15;
	

	public static final int NUM_EXPORTED_REGS = 11;

	//Non-volatile parameters valid for all sensors
	protected int m_productModel=0;
	protected int m_productVersion=0;
	protected boolean m_isJoined=false;
	protected int m_silenceTime=0;
	/**
	 * Filled one digit per register from non-volatile registers 1 to 4, into positions 0 to 3.
	 */
	protected SSN m_ssn=new SSN();

	//Compact Message parameters
	protected int m_rssi=0;
	protected double m_freq=0;
	protected int m_batteryVoltage=CODICE_SONDA_DISABILITATA;
	protected int m_batteryChargePerc=0;
	protected int m_txPowerDbm=0;
	protected int m_period=0;
	/**
	 * m_period comes from compact register 1 and m_periodNv from non-volatile register 5; a
	 * subclass's getProbePeriod decides which one the error timing uses.
	 */
	protected int m_periodNv=0;
	protected int m_pcbVersion=0;
	
	//Error detection
	protected long m_noTrasmissionStartTm=0;
	/**
	 * Once set, a 0xff silence time counts as an error instead of unavailable; it is cleared only
	 * by a silence time other than 0xff.
	 */
	protected boolean m_neverTrasmittedError=false;
	
	
	//Used to avoid error detection before the first read
	protected boolean m_notYetRead=true;
	
	//Not exported values common to all sensors
	protected int m_rssiRaw=0;
	

	public Sensor(
			int address,
			int dataLoggerAddress,
			UUID dataLoggerID,
			String dataLoggerDescr, 
			String description, 
			BaseDevice parent) {
		super(address, dataLoggerAddress, dataLoggerID,
				"sensor", dataLoggerDescr, 
				description,
				parent);
	}
	
	@Override
	protected void initData() {
		super.initData();
		// Java evaluates the innermost createDataPoint first, so temperature, humidity and CO2 are
		// created in that order, each taking the id returned by the previous call.
		m_data=new DataPoint[Sensor.NUM_MEASURES];
		//These indexes must correspond to indexes defined in base class
		int id=createDataPoint(Sensor.CO2, 
				createDataPoint(Sensor.HUMIDITY, createDataPoint(Sensor.TEMPERATURE, Sensor.TEMPERATURE, 3, "air zone " + this.getTemperatureHisTags(), "\u00b0C"), 0, "humidity air zone sensor " +  this.getHisTags(), "%"),
				0, "co2 air zone sensor " +  this.getHisTags(), "ppm");
		// The increment skips one id before the pulse-count points.
		id++;
		//analog inputs
		id=createBitArrayDataPoint(Sensor.ALARMS,
				createDataPoint(Sensor.PULSE_COUNT_2, createDataPoint(Sensor.PULSE_COUNT_1, id, 1, "volume " + this.getObjHisTags("ai", 1), null), 1, "volume " + this.getObjHisTags("ai", 2), null),
				"aux sensor",
				null);
		
		//initialize alarms
		BitArrayDataPoint dp=(BitArrayDataPoint)m_data[Sensor.ALARMS];
		
		// Alarm bits 0 to 5 go in the order NTC, battery replace, battery empty, motor timeout,
		// motor blocked, radio comm.
		dp.addBit(Sensor.ALARMS, 0, DP_NAME_Alarm_NTC_Error, Messages.getString("ATR.Desc_NTC_Err"),getAlarmTags(Messages.getString("ATR.Desc_NTC_Err")));
		dp.addBit(Sensor.ALARMS, 1, DP_NAME_Alarm_Battery_Replace, Messages.getString("ATR.Desc_Battery_Repl"),getAlarmTags(Messages.getString("ATR.Desc_Battery_Repl")));
		dp.addBit(Sensor.ALARMS, 2, DP_NAME_Alarm_Battery_Empty, Messages.getString("ATR.Desc_Battery_Empty"),getAlarmTags(Messages.getString("ATR.Desc_Battery_Empty")));
		dp.addBit(Sensor.ALARMS, 3, DP_NAME_Alarm_Motor_Timeout, Messages.getString("ATR.Desc_Motor_Timeout"),getAlarmTags(Messages.getString("ATR.Desc_Motor_Timeout")));
		dp.addBit(Sensor.ALARMS, 4, DP_NAME_Alarm_Motor_Blocked, Messages.getString("ATR.Desc_Motor_Blocked"),getAlarmTags(Messages.getString("ATR.Desc_Motor_Blocked")));
		dp.addBit(Sensor.ALARMS, 5, DP_NAME_Alarm_Radio_Comm, Messages.getString("ATR.Desc_Radio_Comm"),getAlarmTags(Messages.getString("ATR.Desc_Radio_Comm")));
		
		//valve status
		id=createDataPoint(Sensor.VALVE_STATUS, id, 0, "aux sensor valve", null);
		
		// reset dereferences every slot, so all seven indexes must be created above; all of them
		// are.
		for (int i=0; i<m_data.length;i++)
			m_data[i].reset();
	}
	
	private String getAlarmTags(String alarmText) {
		return "aux sensor alarmConfig:[\"Boolean Alarm\"] boolAlarmState:T alarmEnable:T alarmPriority:180 allarmeATR allowProgram alarmText:\"" + alarmText + "\"";
	}
		
	/**
	 * Only indexes 0 to 5 are read; extra entries are ignored, and a shorter array leaves the
	 * remaining fields unchanged. For example, register 0 = 0x036B gives model 3 and version 107.
	 * In register 5, bit 4 is the joined flag and the low nibble is the period code.
	 */
	public void parseNonVolatileRegs(int[] regs) {
		for (int i=0; i<regs.length; i++) {
			switch(i) {
				case 0:
					m_productModel=Sensor.getModel(regs[i]);
					m_productVersion=Sensor.getVersion(regs[i]);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					m_ssn.setDigit(i-1, regs[i]);
					break;
				case 5:
					m_isJoined=(regs[i] & 0x0010) != 0;
					m_periodNv=computePeriod(regs[i] & 0x000F);
					break;
			}
		}
	}

	/**
	 * Only register 4 is used; it holds the channel frequency.
	 */
	public void parseExtendedRegs(int[] regs) {
		for (int i=0; i<regs.length; i++) {
			switch(i) {
				case 4:
					m_freq=computeFrequency(regs[i]);
					break;
			}
		}
	}
	
	public abstract void parseCompactRegs(int regs[]);
	
	/**
	 * The silence time last parsed picks the case. 0xfe stores 0xFFFF as an error. 0xff stores
	 * 0xFFFF as unavailable until m_neverTrasmittedError is set. A silence longer than the
	 * threshold (35 for a period of 10) stores 0xFFFE. Otherwise the raw value is stored, with
	 * temperature in tenths: 215 becomes 21.5.
	 */
	protected void setDataFromReg(int index, int value) {
		if (m_silenceTime == 0xfe) {
			//probe disabled
			m_data[index].setFloatValue(0xFFFF);
			m_data[index].setError();
		} else if (m_silenceTime == 0xff) {
			//probe never transmitted or doesn't answer...
			m_data[index].setFloatValue(0xFFFF);
			if (m_neverTrasmittedError)
				m_data[index].setError();				
			else
				m_data[index].setUnavailable();
		} else if (m_silenceTime > getErrorThreshold()) {
			//Error if the probe has been silent longer than the error threshold
			m_data[index].setFloatValue(0xFFFE);
			m_data[index].setError();
		} else {
			float prVal = (float)value;
			if (index==TEMPERATURE) prVal = (float)value / 10;
			m_data[index].setFloatValue(prVal);			
		}
	}
	
	private int minutes(long millis) {
		return (int)(millis/(60*1000));
	}	
		
	protected void parseCompactReg0(int reg) {
		m_productModel=Sensor.getModel(reg);
	}
	
	protected void parseCompactReg1(int reg) {
		m_pcbVersion=(reg & 0x0f00) >> 8;
		// PCB version is bits 8 to 11, battery voltage is 2700 mV plus 25 mV per step of bits 0 to
		// 6 (0x14 gives 3200 mV), and the period code is bits 12 to 15.
		m_batteryVoltage=2700 + 25 * (reg & 0x007f);
		m_batteryChargePerc=computeBatteryPerc(m_batteryVoltage, m_pcbVersion);
		m_period=computePeriod((reg & 0xf000)>>12);
	}
	
	protected void parseCompactReg2(int reg) {
		// Silence time is the low byte, RSSI is the top nibble plus 17, and TX power is bits 8 to
		// 11 plus 2. For example, 0x3205 gives silence 5, RSSI 20 and 4 dBm.
		m_silenceTime=reg & 0xff;
		m_rssi=reg;
		m_rssi=(m_rssi & 0xf000) >> 12;
		m_rssi+=17;
		m_txPowerDbm=(reg & 0x0f00) >> 8;
		m_txPowerDbm+=2;
		
		// The never-transmitted flag needs 0xff to persist across calls: the first call starts the
		// timer, and later calls compare whole elapsed minutes with twice the probe period. With a
		// period of 10, the flag is set once 21 minutes have passed. Time is checked only when
		// this method runs.
		if (m_silenceTime == 0xff) {
			if (m_neverTrasmittedError==false) {
				//Check if condition persists...
				if (m_noTrasmissionStartTm == 0) {
					//Start condition
					m_noTrasmissionStartTm = System.currentTimeMillis();
				} else {
					long elapsedTime=minutes(System.currentTimeMillis()-m_noTrasmissionStartTm);
					if (elapsedTime > (getProbePeriod()*2)) {
						m_neverTrasmittedError=true;
						m_noTrasmissionStartTm=0;
					}
				}
			}
		} else {
			m_neverTrasmittedError=false;
			m_noTrasmissionStartTm=0;				
		}
	}
	
	/**
	 * With 2 batteries the range is 2700 to 3400 mV, so 3200 mV gives (500 / 700) * 100 = 71. Any
	 * voltage at or above the maximum returns 100.
	 */
	protected int computeBatteryPerc(int batteryMilliVolts, int pcbVersion) {
		int numOfBatteries = getNumBatteries(pcbVersion);
		// Maximum voltage is 1.7V per battery
		int maxBatteryVoltage = 1700 * numOfBatteries;

		// Minimum voltage is 1.35V per battery
		int minBatteryVoltage = 1350 * numOfBatteries;
		int batteryVoltageRange = maxBatteryVoltage - minBatteryVoltage;
		
		if (batteryMilliVolts < maxBatteryVoltage) {
			double batteryVoltagePerc = (double)batteryMilliVolts - minBatteryVoltage;
			
			return (int)((batteryVoltagePerc / batteryVoltageRange) * 100);
		} else {
			return 100;
		}
	}
	
	protected int getNumBatteries(int pcbVersion) {
		// PCB version 0 means 2 batteries; every other version means 3.
		return pcbVersion == 0 ? 2 : 3;
	}

	/**
	 * m_notYetRead is cleared before the status is checked, so the first read is judged like any
	 * other; status stays "unknown" (2) until then.
	 */
	protected void endRead() {
		m_notYetRead=false;
		// Only status 0 validates the read; error (1) and unknown (2) both report an error and
		// mark the data invalid.
		if (getStatus() == 0) {			
			validateDataRead();
		} else {
			errorDetected(getLastErrorDetail(), "Sensor not responding");
			m_validData=false;
		}
	}
	
	/**
	 * Checks run in priority order: parent device error, not yet read (0), wrong model (-5),
	 * silence 0xff (-2 only after the never-transmitted flag, else 0), disabled (-1), then silence
	 * beyond twice the period (-2). getStatus follows the same order.
	 */
	protected int getLastErrorDetail() {
		if (m_parent instanceof PhysicalDevice) {
			if (((PhysicalDevice)m_parent).getStatus()!=0)
				return ((PhysicalDevice)m_parent).getLastError();
		}
				
		if (m_notYetRead)
			return 0;

		//wrong probe model
		if (checkModel() == false)
			return -5;		

		if (getSilenceTime() == 0xff) {
			if (m_neverTrasmittedError)
				return -2;
			else
				return 0;
		}
		
		//probe disabled
		if (getSilenceTime() == 0xfe) 
			return -1;
		
		//communication lost
		if (getSilenceTime() > (getPeriod()*2))
			return -2;

		return 0;
	}
	
	@Override
	public int getLastError() {
		return getLastErrorDetail();
	}

	@Override
	public int getStatus() {
		if (m_parent instanceof PhysicalDevice) {
			if (((PhysicalDevice)m_parent).getStatus()!=0)
				return ((PhysicalDevice)m_parent).getStatus();
		}

		//0 = ok, 1 = error, 2 = unknown
		if (m_notYetRead)
			return 2;

		// 0xff is tested before the other silence cases because getPeriod returns 0 for it, which
		// would otherwise make any silence look over the limit.
		if (getSilenceTime() == 0xff) {
			if (m_neverTrasmittedError)
				return 1;
			else
				return 2;
		}
		
		// With a period of 10, a silence of 21 already gives status 1, even though setDataFromReg
		// keeps storing values until silence passes 35.
		if ((checkModel() == false) || 
			(getSilenceTime() == 0xfe) ||
			(getSilenceTime() > (getPeriod()*2)))
			return 1;

		return 0;
	}

	@Override
	public boolean hasValidData() {
		return m_validData;
	}
	
	@Override
	public int getProductVersion() {
		return m_productVersion;
	}

	public int getPcbVersion() {
		return m_pcbVersion;
	}

	@Override
	public double getFrequency() {
		return m_freq;
	}

	/**
	 * This getter and the ones after it return 0 (or "--" for descriptions) while the probe is
	 * disabled or has never transmitted, so stale compact-register values are not shown.
	 */
	@Override
	public int getTxPower() {
		if ((getSilenceTime() == 0xfe) || (getSilenceTime() == 0xff))
			return 0;
		else
			return m_txPowerDbm;
	}
	
	public String getTxPowerDescr() {
		if ((getSilenceTime() == 0xfe) || (getSilenceTime() == 0xff))
			return "--";
		else
			return Messages.getDynamicString("MEASURE.dBm", m_txPowerDbm);
	}
	
	@Override
	public String getSSN() {
		return m_ssn.getAsString();
	}

	public boolean isJoined() {
		return m_isJoined;
	}
	
	@Override
	public int getProductModel() {
		return m_productModel;
	}

	public int getSilenceTime() {
		return m_silenceTime;
	}
	
	@Override
	public int getBatteryVoltage() {
		if ((getSilenceTime() == 0xfe) || (getSilenceTime() == 0xff))
			return 0;
		else
			return m_batteryVoltage;
	}
	
	@Override
	public boolean hasBattery() {
		return true;
	}
	
	@Override
	public int getBatteryCharge() {
		if ((getSilenceTime() == 0xfe) || (getSilenceTime() == 0xff))
			return 0;
		else
			return m_batteryChargePerc;
	}
	
	public String getBatteryChargeDescr() {
		if ((getSilenceTime() == 0xfe) || (getSilenceTime() == 0xff))
			return "--";
		else
			return Messages.getDynamicString("MEASURE.Perc", m_batteryChargePerc);
	}
	
	@Override
	public int getRssi() {
		if ((getSilenceTime() == 0xfe) || (getSilenceTime() == 0xff))
			return 0;
		else
			return m_rssi;
	}
	
	public String getRssiDescr() {
		if ((getSilenceTime() == 0xfe) || (getSilenceTime() == 0xff))
			return "--";
		else
			return Integer.toString(m_rssi);
	}
	
	/**
	 * Unlike m_period, this uses the subclass's getProbePeriod.
	 */
	public int getPeriod() {
		if ((getSilenceTime() == 0xfe) || (getSilenceTime() == 0xff))
			return 0;
		else
			return getProbePeriod();
	}
	
	public String getPeriodDescr() {
		if ((getSilenceTime() == 0xfe) || (getSilenceTime() == 0xff))
			return "--";
		else
			return Messages.getDynamicString("MEASURE.Minutes", getProbePeriod());
	}

	@Override
	public void parse(int format, byte[] buffer) throws Exception {
	}
	
	@Override
	public byte[][] getCommands() throws Exception {
		return null;
	}
	
	@Override
	protected String getDataName(int index) {
		String description=null;

		switch(index) {
			case TEMPERATURE:
				description=DP_NAME_Temperature;
				break;
			case Sensor.HUMIDITY:
				description=Sensor.DP_NAME_Humidity;
				break;
			case Sensor.CO2:
				description=Sensor.DP_NAME_CO2;
				break;
			default:
				description="";					
		}
		
		return description;
	}
	@Override
	protected String getDataDescr(int index) {
		String description=null;

		switch(index) {
		case TEMPERATURE:
			description=Messages.getString("RADIO.Desc_Temperature");
			break;
		case Sensor.HUMIDITY:
			description=Messages.getString("RADIO.Desc_Humidity");
			break;
		case Sensor.CO2:
			description=Messages.getString("RADIO.Desc_CO2");
			break;
		default:
			description="";					
		}
		
		return description;
	}

	/**
	 * Indexes from the offset upward are shifted into 0..6, so 13 returns the silence time, and 17
	 * or more falls through to 0xFFFF. Lower indexes go to the first data point whose range
	 * contains them, or to 0xFFFF if none does.
	 */
	@Override
	public int getRegister(int regIndex) {
		int regVal=ERR_PROBE_NOT_PRESENT;
		
		if (regIndex >= this.getDiagnosticOffset()) {
			regIndex-=this.getDiagnosticOffset();
			regVal=ERR_PROBE_NOT_PRESENT;
			switch(regIndex) {
				case 0:
					regVal=isJoined() ? 1 : 0;
					break;
				case 1:
					regVal=getProductModel();
					break;
				case 2:
					regVal=getPeriod();
					break;
				case 3:
					regVal=getSilenceTime();
					break;
				case 4:
					regVal=getTxPower();
					break;
				case 5:
					regVal=getRssi();
					break;
				case 6:
					regVal=getBatteryVoltage();
					break;
			}
		} else {
			for (int i=0; i<m_data.length;  i++)
				if (m_data[i].inRange(regIndex))
					return m_data[i].getRegister(regIndex);
		}

		return regVal;
	}
	
	@Override
	public int compareTo(Sensor other) {
		return m_address - other.getAddress();
	}
	
	@Override
	protected int getDiagnosticOffset() {
		return DIAGNOSTICS_OFFSET;
	}

	//Utility functions
	public static int getSilenceTime(int[] regs) {
		return regs[2] & 0xff;
	}
	
	public static int getModel(int[] regs) {
		return Sensor.getModel(regs[0]);
	}
	
	public static int getVersion(int[] regs) {
		return Sensor.getVersion(regs[0]);
	}
	
	public static boolean isJoined(int[] regs) {
		return (regs[5] & 0x0010) != 0;
	}
	
	/**
	 * Only 0xfe means disabled; 0xff (never transmitted) still counts as enabled.
	 */
	public static boolean isEnabled(int silenceTime) {
		if (silenceTime==0xfe) 
			return false;
		
		return true;
	}
	
	protected abstract boolean checkModel();
		
	protected abstract int getProbePeriod();

	protected int getErrorThreshold() {
		// Three and a half periods using integer division: a period of 10 gives 35 and a period of
		// 15 gives 45 + 7 = 52.
		return (getProbePeriod()*3) + getProbePeriod()/2;
	}
	
	protected float getTemperatureAsFloat(int temperature) {
		float result=temperature;
		
		// Cloud sentinel values pass through unscaled; every other value is in tenths of a degree.
		if ((temperature != Sensor.ERR_PROBE_NOT_PRESENT_CLOUD) && 
			(temperature != Sensor.ERR_PROBE_ERROR_CLOUD))
			result = (float)temperature / 10;
		
		return result;
	}
	
	protected static int getModel(int reg) {
		// The model is the high byte of register 0 and the version is the low byte.
		return (reg & 0xff00) >> 8;
	}

	protected static int getVersion(int reg) {
		return reg & 0xff;
	}
	
	protected static String formatTemperature(int value) {
		String result;
		// 0xffff and 0xfffe match ERR_PROBE_NOT_PRESENT and ERR_PROBE_ERROR; other values are
		// tenths, so 215 is formatted as 21.5.
		if (value == 0xffff) 
			result=Messages.getString("RADIO.ProbeNotPresent");
		else if (value == 0xfffe) 
			result=Messages.getString("RADIO.ProbeError");
		else
			result=Messages.getDynamicString("MEASURE.Degree", ((float)value / 10));
		return result;
	}
	
	protected static String formatValue(int value, String formatId) {
		String result;
		if (value == 0xffff) 
			result=Messages.getString("RADIO.ProbeNotPresent");
		else if (value == 0xfffe) 
			result=Messages.getString("RADIO.ProbeError");
		else
			result=Messages.getDynamicString(formatId, value);
		return result;
	}
	private double computeFrequency(int reg) {
		// The base is 868000 kHz, plus 1000 kHz per high-byte step and 5 kHz per low-byte step,
		// converted to MHz: 0x0102 gives 869010 kHz, which is 869.01.
		return (868000 + 1000 * ((reg & 0xff00) >> 8) + 5 * (reg & 0x00ff))/1000.0;
	}
	
	protected int computePeriod(int el) {
		// Codes 0 to 5 map to 2, 5, 10, 15, 30 and 60 minutes; codes 6 to 15 keep the default of
		// 60.
		int period=60;
		
		switch (el) {
		case 0:
			period=2;
			break;
		case 1:
			period=5;
			break;
		case 2:
			period=10;
			break;
		case 3:
			period=15;
			break;
		case 4:
			period=30;
			break;
		case 5:
			period=60;
			break;
		}
		return period;
	}

	@Override
	public String getMeasureUnit(int measureId) {
		String measureUnit="";
		
		// Only temperature, humidity and CO2 have units; other indexes below 7, and any index
		// outside the table, get an empty string.
		if (measureId < NUM_MEASURES) {
			switch(measureId) {
				case TEMPERATURE:
					measureUnit=Messages.getString("MEASURE.def_Degree");
					break;
				case HUMIDITY:
					measureUnit=Messages.getString("MEASURE.def_Perc");
					break;
				case CO2:
					measureUnit=Messages.getString("MEASURE.def_ppm");
					break;
			}
		}
		return measureUnit;
	}
		
	/***
	 * Size of register to be used for this device type
	 * @return size of registers
	 */
	public static int getRegistersSize() {
		// Equals DIAGNOSTICS_OFFSET plus DIAGNOSTIC_REGS_SIZE.
		return 17;
	}
}
