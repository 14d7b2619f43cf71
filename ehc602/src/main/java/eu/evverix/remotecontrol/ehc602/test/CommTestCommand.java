/*
 * Serial-port test command that parses a subcommand, a port and optional arguments, then acts on
 * that port through SerialPortTestDriver. parse stores the action, port, baudrate or bytes to send
 * in fields and sets m_parseOk. executeCommand reads those fields and returns "OK", a hex dump of
 * received bytes, "E3" when the driver reports failure, or "E1" when parsing failed or a driver
 * call threw.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.log.Logger;

public class CommTestCommand extends TestCommand {

	// Static members and methods
	//
	public static final int ACTION_RX = 1;
	public static final int ACTION_TX = 2;
	public static final int ACTION_CLEAR = 3;
	public static final int ACTION_CONFIG = 4;

	private static final String SUBCMD_CONFIG = "config";
	private static final String SUBCMD_CLEAR = "clear";
	private static final String SUBCMD_RX = "rx";
	private static final String SUBCMD_TX = "tx";

	// Private members
	//
	private int m_port = -1;
	private int m_baudrate = 0;
	private byte[] m_txBuffer = null;

	public CommTestCommand( String[] params ) {

		super( 3, params );
		m_answerBeforeExecute = true;

	}

	protected void parse( String[] params ) {

		// If we get array of two elements or more and the first one
		// is valid action, the parse is successful, if it is empty or
		// contains different value we fail.
		//
		m_parseOk = false;
		// Both the action and the port are required; with fewer than two entries m_parseOk stays
		// false and executeCommand answers "E1".
		if ( params != null && params.length >= 2 ) {
			if ( parseAction( params[0] ) ) {
				m_port = SerialPortTestDriver.parsePort( params[1] );
				// A port of -1 means parsePort rejected the text, and the action-specific checks
				// are skipped.
				if ( m_port != -1 ) {
					// Parse workflow depends on action
					//
					if ( m_action == ACTION_RX ) {
						// rx and clear need no arguments beyond the port.
						m_parseOk = true;
						m_answerBeforeExecute = false;
					} else if ( m_action == ACTION_CLEAR ) {
						m_parseOk = true;
					} else if ( m_action == ACTION_CONFIG ) {
						m_parseOk = parseConfig( params );
					} else if ( m_action == ACTION_TX ) {
						m_parseOk = parseTx( params );
					}
				}
			}
		}
	}

	protected String executeCommand() {

		// Stays "E1" if parsing failed or any driver call throws, because the catch below only
		// logs.
		String answer = "E1"; 

		if ( m_parseOk ) {

			try {
				// Delegate work on action.
				//
				switch ( m_action ) {

					case ACTION_TX: {
						SerialPortTestDriver.get(m_port).write(m_txBuffer);
						answer = "OK";
						break;
					}
					case ACTION_RX: {
						byte[] byteArray = SerialPortTestDriver.get(m_port).read();
						if ( byteArray != null ) {
							String portStr = SerialPortTestDriver.portToString( m_port );
							StringBuffer strBuff = new StringBuffer( "comm " + SUBCMD_RX + " " + portStr + " = " );
							for ( int i = 0; i < byteArray.length; ++i ) {
								// Each byte becomes two upper-case hex digits, and Formatter
								// prints a negative byte as unsigned. For example, bytes {0x01,
								// (byte)0xAB} give "comm rx <port> = 0x01,0xAB".
								strBuff.append( String.format("0x%02X", byteArray[i]) );
								if ( i < byteArray.length - 1 ) {
									strBuff.append( "," );
								}
							}
							answer = strBuff.toString();
						} else {
							// A null result from read is reported as "E3" rather than as an empty
							// dump.
							answer = "E3"; 
						}
						break;
					}
					case ACTION_CLEAR: {
						SerialPortTestDriver.get(m_port).clear();
						answer = "OK";
						break;
					}
					case ACTION_CONFIG: {
						boolean configResult = SerialPortTestDriver.get(m_port).setBaudrate( m_baudrate );
						if ( configResult ) {
							answer = "OK";
						} else {
							answer = "E3"; 
						}
						break;
					}
					// We should never get here.
					default: {
						break;
					}
				}
	
			} catch ( Exception e ) {
				Logger.logException( e );
			}

		}

		return answer;
	}

	// Returns true if the action is one of the known subcommands
	// (rx, tx, config, clear), false otherwise.
	//
	private boolean parseAction( String action ) {

		boolean result = false;
		if ( action != null ) {

			String arg = action.toLowerCase();
			if ( arg.equals(SUBCMD_RX) ) {
				m_action = ACTION_RX;
			} else if ( arg.equals(SUBCMD_TX) ) {
				m_action = ACTION_TX;
			} else if ( arg.equals(SUBCMD_CONFIG) ) {
				m_action = ACTION_CONFIG;
			} else if ( arg.equals(SUBCMD_CLEAR) ) {
				m_action = ACTION_CLEAR;
			} else {
				m_action = 0;
			}

			if ( m_action != 0 ) {
				result = true;
			}

		}

		return result;
	}

	private boolean parseConfig( String[] args ) {

		boolean result = false;
		// The baudrate is the third entry; if it is missing, null or not a decimal number, the
		// method logs and returns false.
		if ( args.length >= 3 && args[2] != null ) {

			try {
				m_baudrate = Integer.parseInt( args[2] );
				result = true;
			} catch( NumberFormatException nfe ) {
				Logger.logException( nfe );
			}

		}

		return result;
	}

	private boolean parseTx( String[] args ) {

		boolean result = false;

		// Every entry after the action and the port is one byte to send. With exactly two entries,
		// len is 0 and tx fails; with four entries, len is 2 and params[2] and params[3] fill the
		// buffer.
		final int len = args.length - 2;
		if ( len > 0 ) {

			try {

				m_txBuffer = new byte[len];

				for ( int i = 0; i < len; ++i ) {
					// The cast keeps only the low 8 bits, so 255 and 511 both become 0xFF.
					m_txBuffer[i] = (byte) getIntValue( args[2 + i] );
				}

				result = true;
			} catch( NumberFormatException nfe ) {
				Logger.logException( nfe );
			}

		}

		return result;
	}

}
