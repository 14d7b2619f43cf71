package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.hal.Leds;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;

//--------------------------------------------------------------------------
//
//  Implementation of Dgo pin test command.
//
//  Commands: 
//       
//      r led        ... read values of all (6) leds
//      w led MASK   ... set values of all 6 leds,
//                       bit i of MASK is the value of led i
//
//--------------------------------------------------------------------------
//
public class DgoTestCommand extends TestCommand {

	// Static members and methods
	//
	public static final int ACTION_READ = 1;
	public static final int ACTION_WRITE = 2;

	// Private members
	//
	private int[] m_dgoStatus = new int[6];

	public DgoTestCommand( String[] params ) {

		// The loop below only repeats the zero values that Java already puts in a new int array.
		super( 2, params );

		for ( int i = 0; i < m_dgoStatus.length; ++i ) {
			m_dgoStatus[i] = 0;
		}

	}

	protected void parse( String[] params ) {

		// If we get array of two elements or more and the first one
		// is valid action, the parse is successful, if it is empty or
		// contains different value we fail.
		//
		m_parseOk = false;
		if ( params != null && params.length >= 2 ) {
			if ( parseAction( params[0] ) && params[1].toLowerCase().equals("led") ) {

				// Parse workflow depends on action read/write
				//
				if ( m_action == ACTION_WRITE ) {
					// A write needs the mask as the third parameter; the answer is sent before the
					// LEDs are set.
					m_parseOk = params.length >= 3 && parseBitMask( params[2] );
					m_answerBeforeExecute = true;
				} else {
					m_parseOk = true;
				}
			} 
		} 
	}

	protected String executeCommand() {

		String status = "E1"; 
		if ( m_parseOk ) {

			if ( m_action == ACTION_READ ) {
				status = execRead();
			} else {
				status = execWrite();
			}

		}

		return status;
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

	private boolean parseBitMask( String mask ) {

		boolean result = false;
		if ( mask != null ) {
			
			try {
				int bitMask = this.getIntValue( mask );

				for ( int i = 0; i < m_dgoStatus.length; ++i ) {
					// Only bits 0 to 5 are used, e.g. mask 0x25 turns on LEDs 0, 2 and 5; higher
					// bits are ignored.
					m_dgoStatus[i] = ( (bitMask & (1 << i)) > 0 ) ? 1 : 0; 
				}

				result = true;
			} catch (NumberFormatException nfe) {
				Logger.logException( nfe );
			}

		}

		return result;

	}

	private String execRead() {
			
		String res = "E1";
		try {

			Leds leds = Leds.get();
			for ( int i = 0; i < m_dgoStatus.length; ++i ) {
				// Only a value of exactly 1 counts as on when the mask is rebuilt below; any other
				// value reads as off.
				m_dgoStatus[i] = leds.get( i );
			}
			
			int ledStatus = 0;
			for ( int i = 0; i < m_dgoStatus.length; ++i ) {
				int bitMask = 0;
				if ( m_dgoStatus[i] == 1 ) {
					bitMask = 1 << i;
				}
				ledStatus = ledStatus + bitMask;
			}
			
			// Four hex digits, e.g. LEDs 0 and 2 on gives "dgo led = 0x0005".
			res = String.format( "dgo led = 0x%04X", ledStatus );

		} catch ( IOException ioe ) {

			Logger.logException(ioe);
			res = "E3";

		}

		return res;

	}

	private String execWrite() {

		String res = "E1";
		try {

			Leds leds = Leds.get();
			// Stops at the first IOException, so LEDs after a failing one keep their old state.
			for ( int i = 0; i < m_dgoStatus.length; ++i ) {
				Logger.log( "Setting led " + i + " value = " + m_dgoStatus[i] );
				leds.set( i, m_dgoStatus[i] );
			}

			res = "OK";

		} catch ( IOException ioe ) {

			Logger.logException(ioe);
			res = "E3";

		}

		return res;

	}

}
