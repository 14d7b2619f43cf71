/*
 * Drives one ACEp actuator over Modbus by turning its ten writable parameters and its readings
 * into a batch of request frames, then matching each reply to the request that caused it.
 * getCommands builds the frames in a fixed order and records in m_messages which kind of message
 * sits at each position in the batch. parse later uses that record to decode a reply by its
 * position. Values read back are stored in m_wrData; updateSetPoint then mirrors one of them into
 * the inherited set-point measure, choosing it by the working mode. setHoldingReg stages values
 * that the next getCommands writes.
 */
package eu.evverix.remotecontrol.ehc602.devices.actuator;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.WriteDataPoint;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.UUID;
import java.util.Vector;

public class ACEp
    extends GenericActuator {

    /**
     * Working-mode codes as stored in m_workingMode from the first register of the position read;
     * only codes 2, 3 and 4 change behaviour in writeReady and updateSetPoint.
     */
    private static final int WORKING_MODE_010V                      = 0;
    private static final int WORKING_MODE_THREE_POINT               = 1;
    private static final int WORKING_MODE_POSITION_REG              = 2;
    private static final int WORKING_MODE_TEMPERATURE_REG           = 3;
    private static final int WORKING_MODE_TEMPERATURE_W_LIMITATION_REG = 4;
    private static final int WORKING_MODE_DHW                          = 5;
	
    /**
     * Stays -1 until the first MESSAGE_READ_POSITION_SETPOINT reply arrives, so the set point is
     * shown as unavailable until then.
     */
    private int m_workingMode = -1;
    
    /**
     * Size of m_wrData; the HOLD_REG_* constants below are indices 0 to 9 into it.
     */
    private static final int NUM_HOLDING_REGS = 10;
    
    private static final int HOLD_REG_POSITION_SET_POINT            = 0;
    private static final int HOLD_REG_REGULATOR_SET_POINT           = 1;
    private static final int HOLD_REG_REGULATOR_DEAD_BAND           = 2;
    private static final int HOLD_REG_REGULATOR_PROP_BAND           = 3;
    private static final int HOLD_REG_REGULATOR_INTEGRAL_TIME       = 4;
    private static final int HOLD_REG_LIMITER_DEAD_BAND             = 5;
    private static final int HOLD_REG_LIMITER_PROP_BAND             = 6;
    private static final int HOLD_REG_LIMITER_INTEGRAL_TIME         = 7;
    private static final int HOLD_REG_LIMITER_LOW_SETPOINT          = 8;
    private static final int HOLD_REG_LIMITER_HIGH_SETPOINT         = 9;
    
    protected static final String DP_NAME_PosSetPoint           = "posSetPoint";
    protected static final String DP_NAME_RegSetPoint           = "regSetPoint";
    protected static final String DP_NAME_RegDeadBand           = "regDeadBand";
    protected static final String DP_NAME_RegPropBand           = "regPropBand";
    protected static final String DP_NAME_RegIntegralTime       = "regIntegralTime";
    protected static final String DP_NAME_LimDeadBand           = "limitDeadBand";
    protected static final String DP_NAME_LimPropBand           = "limitPropBand";
    protected static final String DP_NAME_LimIntegralTime       = "limitIntegralTime";
    protected static final String DP_NAME_LimLowSetPoint        = "limitLowSetPoint";
    protected static final String DP_NAME_LimHighSetPoint       = "limitHighSetPoint";

    /**
     * Raw reading values that setTemperature turns into the unavailable and error states instead
     * of a number.
     */
    private static final int ACE_CODE_TEMPERATURE_DISABLED      = 64526;
    private static final int ACE_CODE_TEMPERATURE_ERROR         = 64536;
    
	/**
	 * Message kinds stored in m_messages; kinds 3 to 12 are writes, and parse takes no action on
	 * them.
	 */
	private static final int MESSAGE_READ_TEMPERATURE_MEASURE = 0;
	private static final int MESSAGE_READ_POSITION_SETPOINT   = 1;
    private static final int MESSAGE_READ_REGULATOR_PARAMS    = 2;
    private static final int MESSAGE_WRITE_POSITION_SETPOINT  = 3;
    private static final int MESSAGE_WRITE_TEMPERATURE_SETPOINT = 4;
    private static final int MESSAGE_WRITE_REGULATOR_DEAD_BAND = 5;
    private static final int MESSAGE_WRITE_REGULATOR_PROP_BAND = 6;
    private static final int MESSAGE_WRITE_REGULATOR_INTEGRAL_TIME = 7;
    private static final int MESSAGE_WRITE_LIMITER_DEAD_BAND    = 8;
    private static final int MESSAGE_WRITE_LIMITER_PROP_BAND    = 9;
    private static final int MESSAGE_WRITE_LIMITER_INTEGRAL_TIME = 10;
    private static final int MESSAGE_WRITE_LIMITER_LOW_SETPOINT = 11;
    private static final int MESSAGE_WRITE_LIMITER_HIGH_SETPOINT = 12;
        
	/**
	 * Length 13 is the largest message code plus one, which also equals the most commands one
	 * getCommands call can build (3 reads plus 10 writes). Slots past the current batch keep
	 * values from earlier batches.
	 */
	private int[] m_messages = new int[MESSAGE_WRITE_LIMITER_HIGH_SETPOINT + 1];

	public ACEp(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent) {
		// Passes model "acep", baud-rate code 8 and parity 0, as documented on the GenericActuator
		// constructor.
		super(virtualAddress, address, uuid, "acep", 8, 0, description, parent);
	}

    @Override
    protected void initData() {
    	super.initData();
        // Must be allocated before the nested calls below, because each of them fills one slot of
        // this array.
        m_wrData = new WriteDataPoint[NUM_HOLDING_REGS];
        // Java evaluates the innermost call first, so the position set point (unit "%") is created
        // first and the limiter high set point last; each call receives the result of the call
        // nested inside it.
        createWrDataPoint(HOLD_REG_LIMITER_HIGH_SETPOINT,
        createWrDataPoint(HOLD_REG_LIMITER_LOW_SETPOINT,
        createWrDataPoint(HOLD_REG_LIMITER_INTEGRAL_TIME,
        createWrDataPoint(HOLD_REG_LIMITER_PROP_BAND,
        createWrDataPoint(HOLD_REG_LIMITER_DEAD_BAND,
        createWrDataPoint(HOLD_REG_REGULATOR_INTEGRAL_TIME,
        createWrDataPoint(HOLD_REG_REGULATOR_PROP_BAND,
        createWrDataPoint(HOLD_REG_REGULATOR_DEAD_BAND,
        createWrDataPoint(HOLD_REG_REGULATOR_SET_POINT,
        createWrDataPoint(HOLD_REG_POSITION_SET_POINT, 0, 0, "cmd aux valve", "%"),
          		3, 
          		getTemperatureSetPointTags(), "\u00B0C"),
          		3, 
          		"deadband nolimitation " + getTemperatureSetPointTags(), "\u00B0C"),
          		3, 
          		"proportionalband nolimitation " + getTemperatureSetPointTags(), "\u00B0C"),
          		0, 
          		"sp aux tempointegrale nolimitation", ""),
          		3, 
          		"deadband limitation " + getTemperatureSetPointTags(), "\u00B0C"),
          		3, 
          		"proportionalband limitation " + getTemperatureSetPointTags(), "\u00B0C"),
          		0, 
          		"sp aux tempointegrale limitation", ""), 
          		3, 
          		"min limitation " + getTemperatureSetPointTags(), "\u00B0C"), 
          		3, 
          		"max limitation " + getTemperatureSetPointTags(), "\u00B0C"); 
    }
        
    @Override
    public String getWriteDataName(int index) {
        String val = null;
        // Unknown indices yield an empty string rather than null.
        switch (index) {
            case HOLD_REG_POSITION_SET_POINT:
                val = DP_NAME_PosSetPoint;
                break;
            case HOLD_REG_REGULATOR_SET_POINT:
                val = DP_NAME_RegSetPoint;
                break;
            case HOLD_REG_REGULATOR_DEAD_BAND:
                val = DP_NAME_RegDeadBand;
                break;
            case HOLD_REG_REGULATOR_PROP_BAND:
                val = DP_NAME_RegPropBand;
                break;
            case HOLD_REG_REGULATOR_INTEGRAL_TIME:
                val = DP_NAME_RegIntegralTime;
                break;
            case HOLD_REG_LIMITER_DEAD_BAND:
                val = DP_NAME_LimDeadBand;
                break;
            case HOLD_REG_LIMITER_PROP_BAND:
                val = DP_NAME_LimPropBand;
                break;
            case HOLD_REG_LIMITER_INTEGRAL_TIME:
                val = DP_NAME_LimIntegralTime;
                break;
            case HOLD_REG_LIMITER_LOW_SETPOINT:
                val = DP_NAME_LimLowSetPoint;
                break;
            case HOLD_REG_LIMITER_HIGH_SETPOINT:
                val = DP_NAME_LimHighSetPoint;
                break;
            default:
                val = "";
                break;
        }
        return val;
    }

    @Override
    public String getWriteDataDescr(int index) {
        String val = null;
        // Same index mapping as getWriteDataName, but returns localised texts.
        switch (index) {
            case HOLD_REG_POSITION_SET_POINT:
                val = Messages.getString("ACT.Desc_PosSetPoint");
                break;
            case HOLD_REG_REGULATOR_SET_POINT:
                val = Messages.getString("ACT.Desc_RegSetPoint");
                break;
            case HOLD_REG_REGULATOR_DEAD_BAND:
                val = Messages.getString("ACT.Desc_RegDeadBand");
                break;
            case HOLD_REG_REGULATOR_PROP_BAND:
                val = Messages.getString("ACT.Desc_RegPropBand");
                break;
            case HOLD_REG_REGULATOR_INTEGRAL_TIME:
                val = Messages.getString("ACT.Desc_RegIntegralTime");
                break;
            case HOLD_REG_LIMITER_DEAD_BAND:
                val = Messages.getString("ACT.Desc_LimDeadBand");
                break;
            case HOLD_REG_LIMITER_PROP_BAND:
                val = Messages.getString("ACT.Desc_LimPropBand");
                break;
            case HOLD_REG_LIMITER_INTEGRAL_TIME:
                val = Messages.getString("ACT.Desc_LimIntegralTime");
                break;
            case HOLD_REG_LIMITER_LOW_SETPOINT:
                val = Messages.getString("ACT.Desc_LimLowSetPoint");
                break;
            case HOLD_REG_LIMITER_HIGH_SETPOINT:
                val = Messages.getString("ACT.Desc_LimHighSetPoint");
                break;
            default:
                val = "";
                break;
        }
        return val;
    }

	@Override
	public void setHoldingReg(int reg, int data) {
		Logger.log("Addr: " + reg + " value: " + data);
		// Indices of 10 or more are ignored silently.
		if(reg >= NUM_HOLDING_REGS)
			return;
		// Stages a new value only when it differs from the current one, so writing an equal value
		// leaves the data point untouched.
		if(data != m_wrData[reg].getIntValue())
			m_wrData[reg].setWriteIntValue(data);
	}

	@Override
	public int getHoldingReg(int reg) {
		if(reg < NUM_HOLDING_REGS) {
			return m_wrData[reg].getIntValue();
		} else {
			// Out-of-range registers read as 0xffff (65535) rather than throwing.
			return 0xffff;
		}
	}

	@Override
	public boolean writeReady() {
		// In position-regulation mode, a write cycle is always reported as ready even when nothing
		// was changed.
		if(m_workingMode == WORKING_MODE_POSITION_REG)
			return true;
		for(int i = 0; i < NUM_HOLDING_REGS; i++)
			if(m_wrData[i].isModified())
				return true;
		return false;
	}

	@Override
	public void resetWrite() {
		// Clears the modified flag of all ten data points, so writeReady returns false afterwards
		// unless the working mode is 2.
		for(WriteDataPoint point : m_wrData)
			point.resetModified();
	}
	
	@Override
	public void parse(int messageId, byte[] data) throws Exception {
		int[] res = getProtocol().parse(data);
		// A null result from the protocol means the frame could not be decoded, and the reply is
		// rejected before any state changes.
		if(res == null) throw new Exception("Invalid response");
		// aggiorna tutti i dati relativi al sensore estratto dalla lista dei messaggi
		if(m_messages != null && messageId < m_messages.length) {
			Logger.log("cmd = " + messageId);
			int cmd = m_messages[messageId];
			Logger.log("messageId = " + cmd);
			switch(cmd) {
				case MESSAGE_READ_TEMPERATURE_MEASURE:
					// The 12 input registers are read from 4025; indices 0, 4 and 8 hold the three
					// sensor values.
					setTemperature(MEASURE_SENSOR_1, res[0]);
					setTemperature(MEASURE_SENSOR_2, res[4]);
					setTemperature(MEASURE_SENSOR_3, res[8]);
					Logger.log("Temperature 1:  = " + res[0]);	
					Logger.log("Temperature 2:  = " + res[4]);	
					Logger.log("Temperature 3:  = " + res[8]);	
					break;
				case MESSAGE_READ_POSITION_SETPOINT:
					// The first register of the block at 2004 is the working mode, and index 5
					// (register 2009) is the position set point.
					m_workingMode = res[0];
					m_wrData[HOLD_REG_POSITION_SET_POINT].setIntValue(res[5]);
					Logger.log("Working mode: = " + res[0]);	
					Logger.log("Position: set point = " + res[5]);	
					updateSetPoint();
					break;
				case MESSAGE_READ_REGULATOR_PARAMS:
					// Offsets into the 16-register block at 2039 match the write addresses used
					// below. For example, res[6] is register 2045, which
					// createWriteTemperatureSetPointCommand writes, and res[13] is register 2052,
					// which the high-limit write uses.
					m_wrData[HOLD_REG_REGULATOR_DEAD_BAND].setIntValue(res[0]);
					m_wrData[HOLD_REG_REGULATOR_PROP_BAND].setIntValue(res[3]);
					m_wrData[HOLD_REG_REGULATOR_INTEGRAL_TIME].setIntValue(res[4]);
					m_wrData[HOLD_REG_REGULATOR_SET_POINT].setIntValue(res[6]);
					m_wrData[HOLD_REG_LIMITER_DEAD_BAND].setIntValue(res[9]);
					m_wrData[HOLD_REG_LIMITER_PROP_BAND].setIntValue(res[10]);
					m_wrData[HOLD_REG_LIMITER_INTEGRAL_TIME].setIntValue(res[11]);
					m_wrData[HOLD_REG_LIMITER_HIGH_SETPOINT].setIntValue(res[13]);
					m_wrData[HOLD_REG_LIMITER_LOW_SETPOINT].setIntValue(res[15]);
					Logger.log("Regulator: set point         = " + res[6]);	
					Logger.log("Regulator: dead band         = " + res[0]);	
					Logger.log("Regulator: proportional band = " + res[3]);	
					Logger.log("Regulator: integral time     = " + res[4]);	
					Logger.log("Limiter: dead band           = " + res[9]);	
					Logger.log("Limiter: proportional band   = " + res[10]);	
					Logger.log("Limiter: integral time       = " + res[11]);	
					Logger.log("Limiter: low set point       = " + res[13]);	
					Logger.log("Limiter: high set point      = " + res[15]);	
					// Re-run after both reads, because either one can change the value that the
					// set point mirrors.
					updateSetPoint();
					break;
			}
		}
	}

	private void updateSetPoint() {
		// Mode 2 shows the position set point, and modes 3 and 4 show the regulator set point. Any
		// other mode, including the initial -1, marks the set point unavailable.
		if(m_workingMode == WORKING_MODE_POSITION_REG)
			setTemperature(MEASURE_SET_POINT, m_wrData[HOLD_REG_POSITION_SET_POINT].getIntValue());
		else if(m_workingMode == WORKING_MODE_TEMPERATURE_REG 
				|| m_workingMode == WORKING_MODE_TEMPERATURE_W_LIMITATION_REG)
			setTemperature(MEASURE_SET_POINT, m_wrData[HOLD_REG_REGULATOR_SET_POINT].getIntValue());
		else
			m_data[MEASURE_SET_POINT].setUnavailable();
	}

	private void setTemperature(int index, int value) {
		// Ordinary readings are stored in tenths; for example, a raw 215 is stored as 21.5.
		if(value == ACE_CODE_TEMPERATURE_DISABLED) m_data[index].setUnavailable();
		else if(value == ACE_CODE_TEMPERATURE_ERROR) m_data[index].setError();
		else m_data[index].setFloatValue(value / 10f);
	}

	@Override
	public byte[][] getCommands() throws Exception {
		Vector<byte[]> res = new Vector<>();
		//Letture
		int commandId = 0;
		commandId = createReadTemperatureMeasureCommand(res, commandId);
		// Each write is added only when its data point is valid, so the number and positions of
		// the later commands vary from one call to the next.
		commandId = createWritePositionSetPointCommand(res, commandId);
		commandId = createWriteTemperatureSetPointCommand(res, commandId);
		commandId = createWriteRegulatorDeadBand(res, commandId);
		commandId = createWriteRegulatorPropBand(res, commandId);
		commandId = createWriteRegulatorIntegralTime(res, commandId);
		commandId = createWriteLimiterDeadBand(res, commandId);
		commandId = createWriteLimiterPropBand(res, commandId);
		commandId = createWriteLimiterIntegralTime(res, commandId);
		commandId = createWriteTemperatureLowLimitCommand(res, commandId);
		commandId = createWriteTemperatureHighLimitCommand(res, commandId);
		// Both read-backs come after all writes. If the batch is sent in array order, they report
		// the values just written.
		commandId = createReadPositionSetPointCommand(res, commandId);
		commandId = createReadRegulatorParamsCommand(res, commandId);
		// stampa lo stack dei messaggi interno
		for(int i = 0; i < res.size(); i++)
			Logger.log("Message " + i + " id = " + m_messages[i]);
		return res.toArray(new byte[res.size()][]);
	}

	private int createReadTemperatureMeasureCommand(Vector<byte[]> res, int commandId) throws Exception {
		m_messages[commandId++] = MESSAGE_READ_TEMPERATURE_MEASURE;
		// Reads 12 input registers starting at 4025.
		res.add(getProtocol().createReadInputRegisterCommand(m_address, 4025, 12));
		return commandId;
	}

	private int createReadPositionSetPointCommand(Vector<byte[]> res, int commandId) throws Exception {
		m_messages[commandId++] = MESSAGE_READ_POSITION_SETPOINT;
		// Reads 6 holding registers starting at 2004, covering the working mode and the position
		// set point at 2009.
		res.add(getProtocol().createReadHoldingRegisterCommand(m_address, 2004, 6));
		return commandId;
	}

	private int createReadRegulatorParamsCommand(Vector<byte[]> res, int commandId) throws Exception {
		m_messages[commandId++] = MESSAGE_READ_REGULATOR_PARAMS;
		// Reads 16 holding registers starting at 2039, covering every regulator and limiter
		// parameter written below.
		res.add(getProtocol().createReadHoldingRegisterCommand(m_address, 2039, 16));
		return commandId;
	}

	private int createWritePositionSetPointCommand(Vector<byte[]> res, int commandId) throws Exception {
        // Writes the position set point to register 2009, which is index 5 of the block read from
        // 2004.
        return createWriteMessage(res, commandId, 2009, HOLD_REG_POSITION_SET_POINT, MESSAGE_WRITE_POSITION_SETPOINT);
	}

	private int createWriteTemperatureSetPointCommand(Vector<byte[]> res, int commandId) throws Exception {
        return createWriteMessage(res, commandId, 2045, HOLD_REG_REGULATOR_SET_POINT, MESSAGE_WRITE_TEMPERATURE_SETPOINT);
	}

	private int createWriteRegulatorDeadBand(Vector<byte[]> res, int commandId) throws Exception {
        return createWriteMessage(res, commandId, 2039, HOLD_REG_REGULATOR_DEAD_BAND, MESSAGE_WRITE_REGULATOR_DEAD_BAND);
	}

	private int createWriteRegulatorPropBand(Vector<byte[]> res, int commandId) throws Exception {
        return createWriteMessage(res, commandId, 2042, HOLD_REG_REGULATOR_PROP_BAND, MESSAGE_WRITE_REGULATOR_PROP_BAND);
	}

	private int createWriteRegulatorIntegralTime(Vector<byte[]> res, int commandId) throws Exception {
        return createWriteMessage(res, commandId, 2043, HOLD_REG_REGULATOR_INTEGRAL_TIME, MESSAGE_WRITE_REGULATOR_INTEGRAL_TIME);
	}

	private int createWriteLimiterDeadBand(Vector<byte[]> res, int commandId) throws Exception {
        return createWriteMessage(res, commandId, 2048, HOLD_REG_LIMITER_DEAD_BAND, MESSAGE_WRITE_LIMITER_DEAD_BAND);
	}

	private int createWriteLimiterPropBand(Vector<byte[]> res, int commandId) throws Exception {
        return createWriteMessage(res, commandId, 2049, HOLD_REG_LIMITER_PROP_BAND, MESSAGE_WRITE_LIMITER_PROP_BAND);
	}

	private int createWriteLimiterIntegralTime(Vector<byte[]> res, int commandId) throws Exception {
        return createWriteMessage(res, commandId, 2050, HOLD_REG_LIMITER_INTEGRAL_TIME, MESSAGE_WRITE_LIMITER_INTEGRAL_TIME);
	}

	private int createWriteTemperatureLowLimitCommand(Vector<byte[]> res, int commandId) throws Exception {
        return createWriteMessage(res, commandId, 2054, HOLD_REG_LIMITER_LOW_SETPOINT, MESSAGE_WRITE_LIMITER_LOW_SETPOINT);
	}

	private int createWriteTemperatureHighLimitCommand(Vector<byte[]> res, int commandId) throws Exception {
        return createWriteMessage(res, commandId, 2052, HOLD_REG_LIMITER_HIGH_SETPOINT, MESSAGE_WRITE_LIMITER_HIGH_SETPOINT);
	}

    private int createWriteMessage(Vector<byte[]> res, int commandId, int regAddr, int paramIndex, int messageCode)
            throws Exception {
		// Invalid data points produce no command and do not advance commandId, so they leave no
		// gap in m_messages.
		if(m_wrData[paramIndex].isValid()) {
			m_messages[commandId++] = messageCode;
			// The modified flag is cleared as soon as the command is built, not when the device
			// acknowledges it.
			m_wrData[paramIndex].resetModified();
			// Sends the staged write value, which can differ from the last value read into the
			// same data point.
			res.add(getProtocol().createWriteSingleRegisterCommand(m_address, regAddr, m_wrData[paramIndex].getIntWriteValue()));
		}
		return commandId;
	}

}
