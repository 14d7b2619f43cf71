/*
 * Test command that accepts "enter" or "exit" in any case and answers "OK" for either without
 * acting on it; any other first entry gives "E1".
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.log.Logger;

public class InitTestCommand extends TestCommand {

	// Static variables
	//
	public static final int ACTION_ENTER = 1;
	public static final int ACTION_EXIT = 2;

	private static final String SUBCMD_ENTER = "enter";
	private static final String SUBCMD_EXIT = "exit";

	public InitTestCommand( String[] params ) {

		super( 1, params );
		m_answerBeforeExecute = true;

	}

	protected void parse( String[] params ) {

		// The parse is successful if the first element is
		// "enter" or "exit", otherwise we fail.
		//
		m_parseOk = false;
		if ( params != null && params.length >= 1 ) {
			Logger.log( "Init subcommand = [" + params[0] + "] length = " + params[0].length() );
			// Only the first entry is checked and extra entries are ignored. m_action is recorded,
			// but executeCommand answers the same for both subcommands.
			if ( params[0].toLowerCase().equals(SUBCMD_ENTER)    ) {
				m_action = ACTION_ENTER;
				m_parseOk = true;
			} else if ( params[0].toLowerCase().equals(SUBCMD_EXIT) ) {
				m_action = ACTION_EXIT;
				m_parseOk = true;
			}
		}

	}

	protected String executeCommand() {

		if ( m_parseOk ) {
			return "OK";
		} 

		// return failure
		return "E1";
	}

}
