/*
 * Reads or sets the line terminator of one of three serial ports as a test command. parse takes r
 * or w, a port given as 1 to 3, and for w a value of 0 or 1; executeCommand applies it through
 * SerialPortTestDriver or returns the current state.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.log.Logger;

public class TerminationTestCommand extends TestCommand {
	
	public static final int ACTION_READ = 1;
	public static final int ACTION_WRITE = 2;
	
	private int m_port = SerialPortTestDriver.NO_PORT;
	private int m_value = 0;

	
	
	public TerminationTestCommand(String[] params) {
		super(4, params);
	}
	
	
	protected void parse(String[] params) {
		m_parseOk = false;
		
		if (params != null && params.length >= 2) {
			if (parseAction(params[0])) {
				m_port = SerialPortTestDriver.parsePort(params[1]);
				if (m_port != SerialPortTestDriver.NO_PORT) {
					if (m_action == ACTION_WRITE) {
						// look for value
						m_parseOk = params.length >= 3 && parseValue(params[2]);
						// Set even when the value is missing or invalid, so getAnswer then replies
						// E1 at once.
						m_answerBeforeExecute = true;
					} else {
						m_parseOk = true;
					}
				}
			}
		}
	}
	
	
	protected String executeCommand() {
		String answer = "E1";
		
		if (m_parseOk) {
			try {
				if (m_action == ACTION_WRITE) {
					SerialPortTestDriver.get(m_port).setTerminator(m_value);
					answer = "OK";
				} else if (m_action == ACTION_READ) {
					int terminator = SerialPortTestDriver.get(m_port).getTerminator();
					String port = SerialPortTestDriver.portToString(m_port);
					
					// Reports the port back in its 1-based form, for example s4 r 2 = 1 for index
					// 1 with the terminator set.
					answer = "s4 r " + port + " = " + 
							terminator;
				}
			} catch (Exception ex) {
				// Any driver or port error leaves the answer at E1.
				ex.printStackTrace();
			}
		}
		
		return answer;
	}
	
	
	private boolean parseAction(String subCommand) {
		boolean parseOk = false;
		
		if (subCommand != null) {
			// Matching is case-sensitive here, so W or R is rejected.
			if (subCommand.equals("w")) {
				m_action = ACTION_WRITE;
			} else if (subCommand.equals("r")) {
				m_action = ACTION_READ;
			} else {
				m_action = TestCommand.ACTION_NONE;
			}
			
			if (m_action != TestCommand.ACTION_NONE) {
				parseOk =  true;
			}
		} 
		
		return parseOk;
	}
	
	
	private boolean parseValue(String value) {
		boolean parseOk = false;
		
		try {
			m_value = Integer.parseInt(value);
			if (m_value == 0 || m_value == 1) {
				parseOk = true;
			}
		} catch (NumberFormatException ex) {
			Logger.logException(ex);
		}
		
		return parseOk;
	}

}
