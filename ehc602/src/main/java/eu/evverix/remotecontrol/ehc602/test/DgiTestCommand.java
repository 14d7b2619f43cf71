package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.hal.Button;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;

/**
 * Button test command; only "r btn" is accepted.
 */
public class DgiTestCommand extends TestCommand {

	// Static members
	//
	public static final int ACTION_READ = 1;

	public DgiTestCommand( String[] params ) {

		super( 15, params );

	}

	protected void parse( String[] params ) {

		// If we get array of two elements or more and the first one
		// is valid action, the parse is successful, if it is empty or
		// contains different value we fail.
		//
		m_parseOk = false;
		if ( params != null && params.length >= 2) {
			// Throws NullPointerException when params[1] is null, because there is no null check
			// on it.
			if (    parseAction( params[0] ) && 
					params[1].toLowerCase().equals("btn") ) {

				// Only the read action is supported
				//
				if  ( m_action == ACTION_READ  ) {
					m_parseOk = true;
				}
			}
		}

	}

	protected String executeCommand() {

		String answer = "E1"; 

		if ( m_parseOk ) {

			// Delegate work on action.
			//
			switch ( m_action ) {

				case ACTION_READ: {
					answer = execRead();
					break;
				}
				// We should never get here.
				default: {
					break;
				}
			}

		}

		return answer;
	}

	private boolean parseAction( String action ) {

		boolean result = false;
		if ( action != null ) {

			String status = action.toLowerCase();
			if ( status.equals( "r" ) ) {
				m_action = ACTION_READ;
			} else {
				m_action = 0;
			}

			if ( m_action != 0 ) {
				result = true;
			}

		}

		return result;

	}

	private String execRead() {

		String res = "E1";
		try {

			// An IOException from Button.get() or isPressed() gives the answer E3.
			Button dgi = Button.get();
			boolean value = dgi.isPressed();

			// "dgi btnon" or "dgi btnoff" depending on the button state
			StringBuffer answer = new StringBuffer( "dgi btn" + ( value ? "on" : "off" ) );

			res = answer.toString();
		} catch ( IOException ioe ) {

			Logger.logException(ioe);
			res = "E3";

		}

		return res;
	}

}
