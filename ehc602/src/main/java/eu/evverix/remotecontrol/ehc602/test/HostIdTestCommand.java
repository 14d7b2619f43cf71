/*
 * Test command that ignores its parameters and answers "hostid = " followed by the host id that
 * BemsUtils reads for the container named by BemsConfigurationHelper.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.bems.BemsUtils;
import eu.evverix.remotecontrol.ehc602.config.helpers.BemsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

//--------------------------------------------------------------------------
//
//  Implementation of get of hostid test command.
//
//  Command: read hostid of the container.
//
//--------------------------------------------------------------------------
//
public class HostIdTestCommand extends TestCommand {

	// Static members and methods
	//
	public static final int ACTION_READ = 1;

	public HostIdTestCommand( String[] params ) {

		super( 13, params );

	}

	protected void parse( String[] params ) {

		// Parameters are not checked, so every input parses successfully.
		m_parseOk = true;
		m_action = ACTION_READ;

	}

	protected String executeCommand() {

		String res = "E1";
		if ( m_action == ACTION_READ  ) {

			try {
				String hostid = BemsUtils.readHostId( BemsConfigurationHelper.getContainerName() );
				res = "hostid = " + hostid;

			} catch ( Exception ie ) {

				// Any exception from the lookup is logged and turned into "E3".
				Logger.logException(ie);
				res = "E3";

			}

		}

		return res;
	}

}
