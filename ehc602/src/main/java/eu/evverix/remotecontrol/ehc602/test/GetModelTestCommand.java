/*
 * Test command that ignores its parameters and answers "get_model = " followed by Product.getId().
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.Product;

//--------------------------------------------------------------------------
//
//  Implementation of get model test command.
//
//  Command: get_model							
//
//--------------------------------------------------------------------------
//
public class GetModelTestCommand extends TestCommand {

	// Static members and methods
	//
	public static final int ACTION_READ = 1;

	public GetModelTestCommand( String[] params ) {

		super( 6, params );

	}

	protected void parse( String[] params ) {

		// Any parameters are accepted, including none or null, and the action is always read.
		m_parseOk = true;
		m_action = ACTION_READ;

	}

	protected String executeCommand() {

		String status = "E1"; 
		// m_action is set only in parse, so if parse has not run the answer stays "E1".
		if ( m_action == ACTION_READ  ) {

			status = "get_model = " + Product.getId();

		}

		return status;
	}

}
