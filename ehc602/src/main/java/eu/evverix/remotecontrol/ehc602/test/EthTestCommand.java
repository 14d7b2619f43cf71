/*
 * Test command that starts or stops an EthTestServer echo thread on interface br0, port 999. parse
 * accepts "start" or "stop" in any case. On start, executeCommand creates and starts a new server;
 * on stop, it asks the current server to end. It answers "OK" in both cases and "E1" when parsing
 * failed.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.log.Logger;

public class EthTestCommand extends TestCommand {

	// Static variables
	//
	private static final String DBGCLASS = "EthTestCommand";
	private static final int ACTION_START = 1;
	private static final int ACTION_STOP = 2;
	private static final int TEST_SOCKET = 0;
	private static final int TEST_PORT = 999;

	/**
	 * Static, so a stop command built as a separate instance still reaches the server that an
	 * earlier start command created.
	 */
	private static EthTestServer m_server = null;

	private static final String IFACE_NAME = "br0";

	public EthTestCommand( String[] params ) {

		super( 7, params );

	}

	protected void parse( String[] params ) {

		m_parseOk = false;
		if ( params != null && params.length >= 1 ) {
			if ( parseAction( params[0] ) ) {
				if ( m_action == ACTION_START) {
					m_answerBeforeExecute = true;
					m_parseOk = true;
				} else if ( m_action == ACTION_STOP ) {
					m_parseOk = true;
				}
			}
		}
	}

	protected String executeCommand() {

		String status = "E1"; 
		if ( m_parseOk ) {

			if ( m_action == ACTION_START  ) {

				Logger.log( "Starting server on interface=" + IFACE_NAME + " port=" + TEST_PORT );
				m_server = new EthTestServer( IFACE_NAME, TEST_PORT );
				m_server.start();
				status = "OK";

			} else if ( m_action == ACTION_STOP ) {

				Logger.log( "Stopping server." );
				// A stop that comes before any start finds no server and still answers "OK".
				if ( m_server != null ) {
					m_server.stopTest();
				}
				status = "OK";

			}

		}

		return status;
	}

	protected boolean parseAction( String action ) {

		boolean result = false;
		if ( action != null ) {

			String status = action.toLowerCase();
			if ( status.equals( "start" ) ) {
				m_action = ACTION_START;
			} else if ( status.equals( "stop" ) ) {
				m_action = ACTION_STOP;
			} else {
				m_action = 0;
			}

			if ( m_action != 0 ) {
				result = true;
			}

		}

		return result;

	}

}
