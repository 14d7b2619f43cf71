/*
 * Writes or reads, as a test command, the 12-byte serial number kept by
 * CommissioningConfigurationHelper. parse takes an r or w action and, for w, twelve byte values;
 * executeCommand stores them as a string or returns the stored serial as a comma-separated list of
 * hex bytes.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.config.helpers.CommissioningConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

public class SerialNumberTestCommand extends TestCommand {
	
	public static final int ACTION_READ = 1;
	public static final int ACTION_WRITE = 2;
	
	
	private byte[] m_sn = null;

	
	
	public SerialNumberTestCommand(String[] params) {
		super(5, params);
	}
	
	
	protected void parse(String[] params) {
		m_parseOk = false;
		
		if (params != null && params.length >= 1) {
			if (parseAction(params[0])) {
				if (m_action == ACTION_WRITE) {
					// The first 12 values after the action are used and any extras ignored; each
					// goes through getIntValue, so decimal, 0x hex, b binary or quoted character
					// forms work, and the cast keeps only the low 8 bits.
					if (params.length - 1 >= 12) {
						int len = 12;
						try {
							m_sn = new byte[len];
							for (int i = 0; i < len; i++) {
								m_sn[i] = (byte) getIntValue(params[i + 1]);
							}
							// Set only on a successful parse, so getAnswer replies OK at once, and
							// once it has, execute returns null instead of the executeCommand
							// result.
							m_answerBeforeExecute = true;
							m_parseOk = true;
						} catch (NumberFormatException ex) {
							Logger.logException(ex);
						}
					}
				} else if (m_action == ACTION_READ) {
					m_parseOk = true;
				}
			}
		}
	}
	
	
	protected String executeCommand() {
		String answer = "E1";
		
		if (m_parseOk) {
			if (m_action == ACTION_WRITE) {
				String serial = new String(m_sn);
				Logger.log("Write serial number: " + serial);
				CommissioningConfigurationHelper.setSN(serial);
				answer = "OK";
			} else if (m_action == ACTION_READ) {
				int len = 12;
				StringBuffer str = new StringBuffer("sn = ");
				
				String serial = CommissioningConfigurationHelper.getSN();
				if (serial != null) {
					byte[] temp = serial.getBytes();
					for (int i = 0; i < temp.length; i++) {
						str.append(String.format("0x%02X", Byte.valueOf(temp[i])));
						if (i < len - 1) {
							str.append(",");
						}
					}
					
					// Pads the list to 12 entries with 0x00: a 2-byte serial gives two bytes each
					// followed by a comma, then ten padding entries.
					len -= temp.length;
				}
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						str.append("0x00");
						if (i < len - 1) {
							str.append(",");
						}
					}
				}
				answer = str.toString();
			}
		}
		
		return answer;
	}
	
	
	/**
	 * Parse read/write action of command 
	 */
	private boolean parseAction(String subCommand) {
		boolean parseOk =  false;
		
		if (subCommand != null) {
			if (subCommand.toLowerCase().equals("w")) {
				m_action = ACTION_WRITE;
			} else if (subCommand.toLowerCase().equals("r")) {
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

}
