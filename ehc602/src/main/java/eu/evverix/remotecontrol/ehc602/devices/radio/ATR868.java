/*
 * Radio valve actuator that turns a compact register block into data points and exposes one
 * writable holding register to command the valve. parseCompactRegs runs between beginRead and
 * endRead. It stores the temperature-style value, the alarms and the valve status, and passes the
 * status through computeValveStatus. setHoldingReg records the requested position and at once
 * shows an opening or closing state. That transitional state stays until a later read reports the
 * matching end position. writeReady and resetWrite let the poller detect and then clear the
 * pending write.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.EditableDeviceInterface;
import eu.evverix.remotecontrol.ehc602.devices.WriteDataPoint;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.UUID;

/**
 * Attuatore radio per valvola (ATR 868)
 *
 */
public class ATR868 extends Sensor implements EditableDeviceInterface {
	protected static final String DP_NAME_Alarms = "alarms"; 
	protected static final String DP_NAME_ValveStatus = "valveStatus";
	protected static final String DP_NAME_SetValveStatus = "setValveStatus";
	
	private static final int VALVE_STATUS_CLOSED = 0;
	private static final int VALVE_STATUS_OPENED = 1;
	private static final int VALVE_STATUS_CLOSING = 2;
	private static final int VALVE_STATUS_OPENING = 3;
	
	private static final int NUM_HOLDING_REGS = 1;
	private static final int HOLD_REG_VALVE_STATUS = 0;
	
	public static final int BIT0_NTC_ERROR = 0; 
	public static final int BIT1_WARN_BATTERY_REPLACE = 1;
	public static final int BIT2_BATTERY_EMPTY = 2;
	public static final int BIT3_MOTOR_TIMEOUT_ERROR = 3;
	public static final int BIT4_MOTOR_BLOCKED_ERROR = 4;
	public static final int BIT5_RADIO_COMM_ERROR = 5;
	/**
	 * Costruttore
	 * @param address indirizzo interno
	 * @param virtualAddress indirizzo logico
	 * @param name nome uscita dispositivo
	 * @param parent genitore
	 */
	public ATR868(int address, int virtualAddress, UUID uuid, String name, BaseDevice parent) {
		super(address, virtualAddress, uuid, "atr868", name, parent);
	}
	
	/**
	 * Inizializzazione dati
	 */
	@Override
	protected void initData() {
		super.initData();
	
		// One writable point, indexed by holding register number. setHoldingReg, getHoldingReg,
		// writeReady and resetWrite all bound their loops or checks by NUM_HOLDING_REGS.
		m_wrData = new WriteDataPoint[NUM_HOLDING_REGS]; 
		m_wrData[HOLD_REG_VALVE_STATUS] = new WriteDataPoint(0, 0, HOLD_REG_VALVE_STATUS, 
			getWriteDataDescr(HOLD_REG_VALVE_STATUS), Messages.getString("RADIO.Desc_SetValveStatus"), "cmd aux valve", "");
		
		// Data points 1 to 4 are not provided by this model. getCloudData sends a fixed value in
		// their slots instead.
		m_data[1].setUnavailable();
		m_data[2].setUnavailable();
		m_data[3].setUnavailable();
		m_data[4].setUnavailable();
	}
	
	@Override
	public void parseCompactRegs(int[] regs) {
		beginRead(false);
		
		for(int idx = 0; idx < regs.length; idx++) {
			// Register index maps to data point: 3 to point 0, 5 to point 5 (alarms) and 6 to
			// point 6 (valve status). Register 4, and any index past 6, is skipped.
			switch(idx) {
				case 0:
					parseCompactReg0(regs[idx]);
					break;
				case 1:
					parseCompactReg1(regs[idx]);
					break;
				case 2:
					parseCompactReg2(regs[idx]);
					break;
				case 3:
					setDataFromReg(0, regs[idx]);
					break;
				case 5:
					setAtrDataFromReg(5, regs[idx]);
					break;
				case 6:
					setAtrDataFromReg(6, computeValveStatus(regs[idx]));
					break;
			}
		}
		endRead();
	}
	
	protected void setAtrDataFromReg(int dp, int value) {
		m_data[dp].setIntValue(value);
	}
	
	// mantiene lo stato transitorio (apertura/chiusura) finché il dispositivo non conferma lo stato finale
	private int computeValveStatus(int newStatus) {
		int oldStatus = m_data[6].getIntValue();
		if(oldStatus == VALVE_STATUS_OPENING && newStatus != VALVE_STATUS_OPENED) {
			return VALVE_STATUS_OPENING;
		} 
		else if(oldStatus == VALVE_STATUS_CLOSING && newStatus != VALVE_STATUS_CLOSED) {
			return VALVE_STATUS_CLOSING;
		} 
		else {
			return newStatus;
		}
	}
	
	@Override
	protected int getProbePeriod() {
		return m_periodNv;
	}
	
	@Override
	protected String getDataName(int idx) {
		String value = null;

		switch(idx) {
		case 5:
			value = DP_NAME_Alarms;
			break;
		case 6:
			value = DP_NAME_ValveStatus;
			break;
		
		default:
			value = super.getDataName(idx);
			break;
		}
		return value;
	}

	@Override
	protected String getDataDescr(int idx) {
		String value = null;
		switch(idx) {
		case 5:
			value = Messages.getString("RADIO.Desc_Alarms");
			break;
		case 6:
			value = Messages.getString("RADIO.Desc_ValveStatus");
			break;
		
		default:
			value = super.getDataDescr(idx);
			break;
		}
		return value;
	}
	
	@Override
	public String getDecodedData(int idx) {
		if(idx == 6) {
			return decodeValveStatus();
		} else {
			return super.getDecodedData(idx);
		}
	}
	
	private String decodeValveStatus() {
		String value = "";
		
		// Values outside the four known states give an empty string.
		switch(m_data[6].getIntValue()) {
			case VALVE_STATUS_CLOSED: {
				value = Messages.getString("RADIO.ValveStatusClosed");
				break;
			}
			case VALVE_STATUS_OPENED: {
				value = Messages.getString("RADIO.ValveStatusOpened");
				break;
			}
			case VALVE_STATUS_CLOSING: {
				value = Messages.getString("RADIO.ValveStatusClosing");
				break;
			}
			case VALVE_STATUS_OPENING: {
				value = Messages.getString("RADIO.ValveStatusOpening");
				break;
			}
		}
		
		return value;
	}

	@Override
	public String[] getCloudData() {
		// The seven slots line up with data points 0 to 6.
		String[] data = new String[7];
		
		data[0] = m_data[0].getValue()+"";
		data[1] = 10000+"";
		data[2] = 10000+"";
		data[3] = 10000+"";
		data[4] = 10000+"";
		data[5] = m_data[5].getValue()+"";
		// Slot 6 carries data point 6, the valve status.
		data[6] = m_data[6].getValue()+"";
		
		return data;
	}
	
	@Override
	protected boolean checkModel() {
		// Only product model 7 is accepted.
		return m_productModel == 7;
	}

	@Override
	public String getWriteDataDescr(int idx) {
		String value = null;
		
		switch(idx) {
			case HOLD_REG_VALVE_STATUS:
				value = DP_NAME_SetValveStatus;
				break;
		}
		
		return value;
	}
	
	@Override
	public void setHoldingReg(int reg, int value) {
		// Register numbers at or above NUM_HOLDING_REGS are logged but otherwise ignored.
		Logger.log("Index: " + m_address + " Virtual: " + m_virtualAddress + " addr: " + reg + " value: " + value);
		if(reg < NUM_HOLDING_REGS) {
			m_wrData[reg].setWriteIntValue(value);
			
			int currentStatus = m_data[6].getIntValue();
			// A command of 1 moves the status to OPENING unless the valve is already opening or
			// open. A command of 0 moves it to CLOSING in the same way. Any other value is only
			// stored. update() runs only when the status actually changes.
			if(value == 1 && (currentStatus != VALVE_STATUS_OPENING && currentStatus != VALVE_STATUS_OPENED)) {
				m_data[6].setIntValue(VALVE_STATUS_OPENING);
				m_data[6].update();
			} else if(value == 0 && (currentStatus != VALVE_STATUS_CLOSING && currentStatus != VALVE_STATUS_CLOSED)) {
				m_data[6].setIntValue(VALVE_STATUS_CLOSING);
				m_data[6].update();
			}
		}
	}
	
	@Override
	public int getHoldingReg(int reg) {
		if(reg < NUM_HOLDING_REGS) {
			return m_wrData[reg].getIntWriteValue();
		}
		
		// Out-of-range registers read as 0xFFFF.
		return 0xFFFF;
	}

	@Override
	public boolean writeReady() {
		for(int i = 0; i < NUM_HOLDING_REGS; i++) {
			if(m_wrData[i].isModified()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void resetWrite() {
		for(WriteDataPoint wrData: m_wrData) {
			wrData.resetModified();
		}
	}	
}
