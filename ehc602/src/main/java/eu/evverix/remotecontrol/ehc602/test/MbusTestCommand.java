/*
 * M-Bus variant of the serial-port test command. It uses the inherited fields m_action, m_port,
 * m_baudrate and m_parity and overrides the config, tx and port checks. All work goes to the
 * shared MbusTestDriver. Action codes 1 to 5 select read, write, clear, config and status, and
 * each answer is "OK", a hex dump, "E3" on a driver failure, or "E1" when parsing failed or a call
 * threw.
 */
package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.log.Logger;

public class MbusTestCommand extends SerialPortTestCommand {

	// Private members
	//
	private MbusTestDriver m_driver = null;
	/**
	 * The bus address set by parseConfig and passed to the driver together with the baudrate and
	 * parity.
	 */
	private int m_address = 0;

	public MbusTestCommand( String[] params ) {

		super( 9, params );
		m_driver = MbusTestDriver.get();

	}

	protected String executeCommand() {

		String status = "E1"; 
		if ( m_parseOk ) {

			try {

				// Delegate work on action: 1 rx, 2 tx, 3 clear, 4 config, 5 read status.
				//
				switch ( m_action ) {

					case 2: {
						// write is called without arguments, and parseTx below accepts any input
						// without storing bytes.
						m_driver.write();
						status = "OK";
						break;
					}
					case 1: {
						byte[] byteArray = m_driver.read();
						if ( byteArray != null ) {
							StringBuffer strBuff = new StringBuffer( "mbus " + Integer.toString(m_port) + " = " );
							for ( int i = 0; i < byteArray.length; ++i ) {
								strBuff.append( "0x" + getByteHexValue( byteArray[i], 2 ) );
								if ( i < byteArray.length - 1 ) {
									strBuff.append( "," );
								}
							}
							status = strBuff.toString();
						} else {
							status = "E3"; 
						}
						break;
					}
					case 3: {
						m_driver.clear();
						status = "OK";
						break;
					}
					case 4: {
						boolean configResult = m_driver.config( m_address, m_baudrate, m_parity );
						if ( configResult ) {
							status = "OK";
						} else {
							status = "E3"; 
						}
						break;
					}
					case 5: {
						boolean busy = m_driver.readStatus();
						if ( busy ) {
							status = "OK";
						} else {
							status = "E3"; 
						}
						break;
					}
					// We should never get here.
					default: {
						break;
					}
				}

			} catch ( Exception e ) {
				// After a thrown exception the status stays "E1".
				Logger.log( "Execute command failed", 3 );
				Logger.logException( e );
			}

		}

		return status;
	}

	protected boolean parseConfig( String[] args ) {

		boolean result = false;
		// Needs entries at index 2, 3 and 4 for address, baudrate and parity. For example, "1",
		// "2400", "e" at those positions give address 1, baudrate 2400 and parity 2; a non-numeric
		// address or baudrate logs and returns false.
		if ( args.length >= 5 ) {

			try {
				int i = 2;
				m_address	= Integer.parseInt( args[i++] );
				m_baudrate	= Integer.parseInt( args[i++] );
				m_parity	= parseParity( args[i++] );

				result = true;
			} catch( NumberFormatException nfe ) {
				Logger.log( "Parse config failed", 3 );
				Logger.logException( nfe );
			}

		}

		return result;
	}

	protected boolean parseTx( String[] args ) {
		return true;
	}

	protected boolean validPort( int port ) {

		// Only the M-Bus port is accepted
		if ( port == 4 ) {
			return true;
		}

		return false;
	}

	// Parity: 0 none, 1 odd, 2 even
	protected int parseParity( String arg ) {

		// The comparison ignores case. Any letter other than n, o or e falls back to 0, no parity,
		// and a null arg throws NullPointerException.
		int parity = 0;
		if ( arg.toLowerCase().equals("n") ) {
			parity = 0;
		} else if ( arg.toLowerCase().equals("o") ) {
			parity = 1;
		} else if ( arg.toLowerCase().equals("e") ) {
			parity = 2;
		}

		return parity;
	}

}
