/*
 * Reads or sets the system clock as a test command through SysTime. parse takes a case-insensitive
 * r or w action and, for w, a text time and date, storing the parsed Calendar in m_cal;
 * executeCommand then returns the formatted current time for r, or OK or E3 from writing m_cal for
 * w, and E1 when parsing failed.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.util.Calendar;

public class RtcTestCommand extends TestCommand {
	
	private static final int ACTION_READ = 1;
	private static final int ACTION_WRITE = 2;
	
	/**
	 * Holds the time to write after a w parse; a read replaces it with the current system
	 * calendar.
	 */
	private Calendar m_cal = null;

	public RtcTestCommand(String[] params) {
		super(11, params);
	}
	
	
	/**
	 * A missing or empty parameter array leaves the parse unsuccessful.
	 */
	protected void parse(String[] params) {
		m_parseOk = false;
		
		if (params != null && params.length >= 1) {
			Logger.log("RTC subcommand = [" + params[0] + "] length = " + params.length);
			if (parseAction(params[0])) {
				// A write needs the time text in params[1]; extra parameters are ignored.
				if (m_action == ACTION_WRITE) {
					if (params.length >= 2) {
						m_parseOk = parseDateTime(params[1]);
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
				answer = writeRtc();
			} else if (m_action == ACTION_READ) {
				answer = readRtc();
			}
		}
		
		return answer;
	}
	
	
	private String writeRtc() {
		String answer = "OK";
		
		int res = SysTime.setTimeForTest(m_cal);
		// Any nonzero result from SysTime is logged with its value and reported as E3.
		if (res != 0) {
			Logger.log("Failed to write RTC, result = " + res);
			answer = "E3";
		}
		
		return answer;
	}
	
	
	private String readRtc() {
		String answer = null;
		
		m_cal = SysTime.getCalendar();
		// Produces hh:mm:ss-dd/mm/yyyy, the same layout parseDateTime accepts, so a read answer
		// without its "rtc = " prefix can be sent back as a write value.
		answer = "rtc = " + intToString(m_cal.get(Calendar.HOUR_OF_DAY), 2) + ":" + intToString(m_cal.get(Calendar.MINUTE), 2) + ":" + intToString(m_cal.get(Calendar.SECOND), 2) + 
					"-" + intToString(m_cal.get(Calendar.DAY_OF_MONTH), 2) + "/" + intToString(m_cal.get(Calendar.MONTH) + 1, 2) + "/" + intToString(m_cal.get(Calendar.YEAR), 4);
		
		return answer;
	}
	
	
	private boolean parseDateTime(String value) {
		boolean parseOk = false;
		
		try {
			// Expects time and date joined by a dash, with fields separated by : and /
			// respectively; only the first two dash parts and the first three fields of each are
			// used, and a non-numeric field throws NumberFormatException, which is caught and
			// logged below.
			String[] dtItem = value.split("-");
			if (dtItem != null && dtItem.length >= 2) {
				String[] dtTime = dtItem[0].split(":");
				String[] dtDate = dtItem[1].split("/");
				if (dtTime != null && dtDate != null && dtTime.length >= 3 && dtDate.length >= 3) {
					int h = Integer.parseInt(dtTime[0]);
					int m = Integer.parseInt(dtTime[1]);
					int s = Integer.parseInt(dtTime[2]);
					
					int d = Integer.parseInt(dtDate[0]);
					int mo = Integer.parseInt(dtDate[1]);
					int y = Integer.parseInt(dtDate[2]);
					
					// create calendar
					m_cal = SysTime.getCalendar();
					m_cal.set(Calendar.HOUR_OF_DAY, h);
					m_cal.set(Calendar.MINUTE, m);
					m_cal.set(Calendar.SECOND, s);
					
					m_cal.set(Calendar.DAY_OF_MONTH, d);
					// The text month is one-based while Calendar.MONTH counts from 0, so a text
					// month of 1 becomes 0.
					m_cal.set(Calendar.MONTH, mo - 1);
					m_cal.set(Calendar.YEAR, y);
					
					parseOk = true;
				} else {
					Logger.log("Failed to parse date and time (1): " + value, 3);
				}
			} else {
				Logger.log("Failed to parse date and time (2): " + value, 3);
			}
		} catch (Exception ex) {
			Logger.log("Failed to parse date and time: " + value, 3);
			Logger.logException(ex);
		}
		
		return parseOk;
	}
	
	
	/**
	 * Parse read/write action of command 
	 */
	protected boolean parseAction(String subCommand) {
		boolean parseOk =  false;
		
		if (subCommand != null) {
			// Matching ignores case, so W and R also work.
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
