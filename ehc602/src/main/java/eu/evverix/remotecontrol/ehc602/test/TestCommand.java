package eu.evverix.remotecontrol.ehc602.test;

/**
 * Lifecycle: parse(), then getAnswer(), then execute(). Commands that answer early reply from
 * getAnswer(); execute() then returns null so the caller never sends a second reply.
 */
public abstract class TestCommand {
	
	public static final int ACTION_NONE = 0;
	
	
	protected String[] m_params = null;
	protected int m_command = 0;
	protected boolean m_parseOk = false;
	protected int m_action = ACTION_NONE;
	protected boolean m_answerBeforeExecute = false;
	protected boolean m_commandAnswered = false;
	
	
	public TestCommand(int command, String[] params) {
		m_command = command;
		m_params = params;
	} 
	
	
	public String getAnswer() {
		String answer = null;
		if (m_answerBeforeExecute) {
			if (m_parseOk) {
				answer = "OK";
			} else {
				answer = "E1";
			}
			m_commandAnswered = true;
		}
		return answer;
	}
	
	
	public void parse() {
		parse(m_params);
	}
	
	
	public int getCode() {
		return m_command;
	}
	
	
	public int getAction() {
		return m_action;
	}
	
	
	public String[] getParams() {
		return m_params;
	}
	
	
	protected abstract void parse(String[] params);
	
	
	/**
	 * @return answer, or null if the command was already answered
	 */
	public String execute() {
		String answer = executeCommand();
		if (!m_commandAnswered) {
			m_commandAnswered = true;
			return answer;
		} else {
			return null;
		}
	}
	
	
	protected abstract String executeCommand();
	
	
	/**
	 * The checks run in order "0x", "b", "'", then decimal. A hex string containing 'b' is caught
	 * by the first check, but "b101" parses as binary 5. A lone "'" throws StringIndexOutOfBounds,
	 * not NumberFormatException.
	 */
	protected int getIntValue(String value) throws NumberFormatException {
		int ret= 0;
		int idx = value.indexOf("0x");
		if (idx >= 0) {
			// hex value
			ret = Integer.parseInt(value.substring(idx + 2), 16);
		} else {
			// look for binary value instead
			idx = value.indexOf("b");
			if (idx >= 0) {
				ret = Integer.parseInt(value.substring(idx + 1), 2);
			} else {
				// look for character
				idx = value.indexOf("'");
				if (idx >= 0) {
					ret = value.charAt(idx + 1);
				} else {
					ret = Integer.parseInt(value);
				}
			}
		}

		return ret;
	}
	
	
	/**
	 * Return hex string of the byte, padded with leading zeroes to len digits
	 */
	protected String getByteHexValue(byte value, int len) {
		// The 0xFF mask stops negative bytes from expanding to eight hex digits, so (byte)-1 gives
		// "ff".
		return getHexValuePrv(Integer.toHexString(value & 0xFF), len);
	}
	
	
	/**
	 * Pad hex string with leading zeroes to len digits
	 */
	private String getHexValuePrv(String hexStr, int len) {
		int l = len - hexStr.length();
		for (int i = 0; i < l; i++) {
			hexStr = "0" + hexStr;
		}
		return hexStr;
	}
	
	
	/**
	 * Convert integer number to string with leading zeroes to required length
	 */
	protected String intToString(int number, int len) {
		String str = Integer.toString(number);
		
		int l = len - str.length();
		for (int i = 0; i < l; i++) {
			str = "0" + str;
		}
		return str;
	}
	
	
	
	
}
