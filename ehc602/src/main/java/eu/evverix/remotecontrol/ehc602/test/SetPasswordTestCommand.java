/*
 * Sets the initial password from its first parameter through CommissioningConfigurationHelper as a
 * test command, answering OK or E3 from that call, or E1 when no parameter was given.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.config.helpers.CommissioningConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

public class SetPasswordTestCommand extends TestCommand {
	
	
	private String m_password = null;

	
	public SetPasswordTestCommand(String[] params) {
		super(14, params);
	}
	
	
	protected void parse(String[] params) {
		m_parseOk = false;
		
		if (params != null && params.length >= 1) {
			// Only the first parameter is used; further ones are ignored.
			m_password = new String(params[0]);
			m_parseOk = true;
		}
	}
	
	
	protected String executeCommand() {
		String answer = "E1";
		
		if (m_parseOk) {
			Logger.log("Set password");
			boolean res = CommissioningConfigurationHelper.setInitialPassword(m_password);
			if (res) {
				answer = "OK";
			} else {
				answer = "E3";
			}
		}
		
		return answer;
	}

}
