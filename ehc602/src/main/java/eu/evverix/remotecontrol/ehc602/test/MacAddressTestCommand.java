package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.config.helpers.CommissioningConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

//--------------------------------------------------------------------------
//
//  Implementation of get (and set) MAC address test command.
//
//  Commands: read mac address of interface
//       	  	- mac r <iface>
//       	set new mac address to interface 
//              > mac w eth1 AA:BB:CC:DD:EE:FF
//
//--------------------------------------------------------------------------
//
public class MacAddressTestCommand extends TestCommand {

	public static final int MAC_ADDRESS_SIZE = 17;

	// Static members and methods
	//
	public static final int ACTION_READ = 1;
	public static final int ACTION_WRITE = 2;

	// Private members
	//
	private String m_mac = null;
	private String m_iface = null;

	public MacAddressTestCommand( String[] params ) {

		super( 8, params );

	}

	protected void parse( String[] params ) {

		// If the first element is a valid action and the required
		// parameters are present, the parse is successful, otherwise
		// we fail.
		//
		m_parseOk = false;
		if ( params != null && params.length >= 1 && parseAction(params[0]) ) {

			// Parse workflow depends on action read/write
			//
			if ( m_action == ACTION_WRITE ) {

				// Test parameters
				if ( params.length >= 3 ) {
					// The interface is required even though only eth1 is accepted.
					m_iface = new String( params[1] );

					// Only the MAC address of eth1 may be changed
					if ( !m_iface.equals("eth1") ) {
						Logger.log( "Cannot change MAC address of interface: " + m_iface, 3 );
					} else if ( params[2].length() >= MAC_ADDRESS_SIZE ) {
						m_mac = new String( params[2] );
						if ( checkMacAddress(m_mac) ) {
							m_answerBeforeExecute = true;
							m_parseOk = true;
						}
					} else {
						Logger.log( "Invalid MAC address size : " + params[2].length(), 3 );
					}
				}

			} else if ( m_action == ACTION_READ ) {
				// Test parameters
				if ( params.length >= 2 ) {
					m_iface = new String( params[1] );
					m_parseOk = true;
				}
			}
		}
	}

	protected String executeCommand() {

		String status = "E1"; 
		if ( m_parseOk  ) {

			if ( m_action == ACTION_WRITE ) {
			
				Logger.log( "Write MAC address: " + m_mac + " on network card: " + m_iface );
				if ( CommissioningConfigurationHelper.setMAC(m_iface, m_mac) ) {
					status = "OK";
				} else {
					status = "E3";
				}

			} else if ( m_action == ACTION_READ ) {

				Logger.log( "Read MAC address of network card: " + m_iface );
				String readMac = CommissioningConfigurationHelper.getMAC(m_iface);

				status = "mac = " + readMac;

			}

		}

		return status;
	}

	// Metoda skontroluje, ci sa jedna o spravnu formu MAC adresy.
	//
	private boolean checkMacAddress( String macAddress ) {
		boolean bOk = true;

		int iter = 0;
		for ( int i = 0; i < 6; ++i ) {
			// Each octet is two characters followed by a colon, so octet i starts at 3*i.
			String macDigit = macAddress.substring( iter, iter+2 );
			try {
				// Hex digits are accepted in either case.
				Integer.valueOf( macDigit, 16 );
				// The colon is checked only between octets, not after the last one.
				if ( i < 5 && macAddress.charAt(iter+2) != ':' ) {
					bOk = false;
					break;
				}
			} catch ( NumberFormatException nfe ) {
				Logger.log( "Invalid mac address: " + macAddress, 3 );
				Logger.logException( nfe );
				bOk = false;
				break;
			}
			iter = iter + 3;
		}
		
		return bOk;
	}

	// Vrati true pri uspehu, a false pri chybe, ak to nie je korektny
	// prikaz typu r alebo w
	//
	private boolean parseAction( String action ) {

		boolean result = false;
		if ( action != null ) {

			String arg = action.toLowerCase();
			if ( arg.equals( "w" ) ) {
				m_action = ACTION_WRITE;
			} else if ( arg.equals( "r" ) ) {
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

}
