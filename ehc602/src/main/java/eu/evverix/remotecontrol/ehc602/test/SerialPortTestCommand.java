/*
 * Provides the shared parsing for serial-port test commands, whose first parameter names an action
 * (rx, tx, config, clear or status, in any case) and whose second is a port number. parse fills
 * m_action and m_port, then hands config and tx parameters to the subclass parseConfig and
 * parseTx; subclasses also decide which ports are valid and carry out the action in
 * executeCommand.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.log.Logger;

public abstract class SerialPortTestCommand extends TestCommand {
	
	public static final int ACTION_RX = 1;
	public static final int ACTION_TX = 2; 
	public static final int ACTION_CLEAR = 3;
	public static final int ACTION_CONFIG = 4;
	public static final int ACTION_READ_STATUS = 5;
	
	protected static final String SUBCMD_CONFIG = "config";
	protected static final String SUBCMD_CLEAR = "clear";
	protected static final String SUBCMD_RX = "rx";
	protected static final String SUBCMD_TX = "tx";
	protected static final String SUBCMD_STATUS = "status";
	
	
	/**
	 * Holds the last parsed port number, even one validPort rejected; -1 until a number is parsed.
	 */
	protected int m_port = -1;
	protected int m_baudrate = 0;
	protected int m_parity = 0;

	
	
	public SerialPortTestCommand(int command, String[] params) {
		super(command, params);
	}
	
	
	protected void parse(String[] params) {
		// Reset on each parse so that only a tx action answers before execution.
		m_answerBeforeExecute = false;
		m_parseOk = false;
		
		// Fewer than two parameters fail before the action is read, so even rx and clear need a
		// port.
		if (params != null && params.length >= 2) {
			if (parseCommAction(params[0])) {
				if (parsePort(params[1])) {
					// parse other parameters
					if (m_action == ACTION_RX) {
						// no more parameters
						m_parseOk = true;
						m_answerBeforeExecute = false;
					} else if (m_action == ACTION_CLEAR) {
						// no more parameters
						m_parseOk = true;
					} else if (m_action == ACTION_CONFIG) {
						m_parseOk = parseConfig(params);
					} else if (m_action == ACTION_TX) {
						// Set before parseTx runs, so getAnswer reports OK or E1 from the tx
						// parameters at once rather than after the send.
						m_answerBeforeExecute = true;
						m_parseOk = parseTx(params);
					} else if (m_action == ACTION_READ_STATUS) {
						// no more parameters
						m_parseOk = true;
					} else {
						m_parseOk = false;
					}
				}
			}
		}
	}
	
	
	protected abstract String executeCommand();
	
	
	/**
	 * Parse common serial port communication action 
	 */
	protected boolean parseCommAction(String subCommand) {
		boolean parseOk =  false;
		
		if (subCommand != null) {
			subCommand = subCommand.toLowerCase();
			if (subCommand.equals(SUBCMD_RX)) {
				m_action = ACTION_RX;
			} else if (subCommand.equals(SUBCMD_TX)) {
				m_action = ACTION_TX;
			} else if (subCommand.equals(SUBCMD_CONFIG)) {
				m_action = ACTION_CONFIG;
			} else if (subCommand.equals(SUBCMD_CLEAR)) {
				m_action = ACTION_CLEAR;
			} else if (subCommand.equals(SUBCMD_STATUS)) {
				m_action = ACTION_READ_STATUS;
			} else {
				m_action = TestCommand.ACTION_NONE;
			}
			
			if (m_action != TestCommand.ACTION_NONE) {
				parseOk =  true;
			}
		} 
		
		return parseOk;
	}
	
	
	/**
	 * The port is read as a plain decimal number and accepted only if the subclass validPort
	 * approves it; non-numeric input is logged and rejected.
	 */
	protected boolean parsePort(String value) {
		boolean parseOk = false;
		
		if (value != null) {
			try {
				m_port = Integer.parseInt(value);
				parseOk = validPort(m_port);
			} catch (NumberFormatException ex) {
				Logger.log("Parse port failed", 3);
				Logger.logException(ex);
			}
		}
		
		return parseOk;
	}
	
	
	protected abstract boolean parseConfig(String[] params);
	
	
	protected abstract boolean parseTx(String[] params);
	
	
	protected abstract boolean validPort(int port);
	

}
