/*
 * Test command for the M-Bus overcurrent pin. The subcommand "r", in any case, reads
 * MbusOvercurrent's value and answers "mbus_oc = " followed by it. It answers "E3" on an
 * IOException and "E1" when the subcommand is not recognised.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.hal.MbusOvercurrent;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;

//--------------------------------------------------------------------------
//
//  Implementation of Mbus overcurrent test command.
//
//  Commands: 
//      r		read value from pin
//
//--------------------------------------------------------------------------
//
public class MbusOvercurrentTestCommand extends TestCommand {

	private static final String SUBCMD_READ = "r";
	
	// Static members
	//
	private static final int ACTION_READ = 1;

	public MbusOvercurrentTestCommand( String[] params ) {

		super( 10, params );
		
		m_answerBeforeExecute = true;

	}

	protected void parse( String[] params ) {

		m_parseOk = false;
		// Only params[0] is checked; extra entries are ignored, and an empty or null array fails.
		if ( params != null && params.length >= 1 ) {
			if ( parseAction( params[0] ) ) {

				m_parseOk = true;
				m_answerBeforeExecute = false;

			}
		}

	}

	protected String executeCommand() {

		String status = "E1"; 
		if ( m_parseOk  ) {

			switch ( m_action ) {
				case ACTION_READ: {
					try {
						// Only IOException is caught here, so any other exception from the pin
						// read leaves this method.
						status = "mbus_oc = " + MbusOvercurrent.get().getValue();

					} catch ( IOException ioe ) {
						Logger.logException(ioe);
						status = "E3";
					}
					break;
				}
				// We should never get here.
				default: {
					break;
				}
			}

		}

		return status;
	}

	private boolean parseAction( String action ) {

		boolean result = false;
		if ( action != null ) {

			String arg = action.toLowerCase();
			if ( arg.equals(SUBCMD_READ) ) {
				m_action = ACTION_READ;
			} else {
				// 0 marks an unknown subcommand, so parseAction returns false for anything other
				// than "r".
				m_action = 0;
			}

			if ( m_action != 0 ) {
				result = true;
			}

		}

		return result;

	}

}
