/*
 * Shuts the system down through SystemUtils as a test command, ignoring any parameters.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;

public class ShutdownTestCommand extends TestCommand {
	
	public static final int ACTION_READ = 1;
	

	public ShutdownTestCommand(String[] params) {
		super(16, params);
	}
	
	
	protected void parse(String[] params) {
		m_parseOk = true;
		// Parsing always succeeds, so getAnswer replies OK before executeCommand starts the
		// shutdown.
		m_answerBeforeExecute = true;
		m_action = ACTION_READ;
	}
	
	
	protected String executeCommand() {
		String answer = "E1";
		
		if (m_action == ACTION_READ) {
			try {
				SystemUtils.systemShutdown();
				answer = "OK";
			} catch (Exception ex) {
				Logger.logException(ex);
				answer = "E3";
			}
		}
		
		return answer;
	}

}
