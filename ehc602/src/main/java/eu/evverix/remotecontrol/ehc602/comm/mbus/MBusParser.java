package eu.evverix.remotecontrol.ehc602.comm.mbus;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

/** Decodifica la stringa di Byte ritornata dal contatore. Utilizza
 * l`interfaccia MBusDeviceInterface per decodificare e tradurre i dati.
 *
 */

public class MBusParser {

	protected TabellaVIFE tabellaVIFE_FD = null;
	protected TabellaVIFE tabellaVIFE_FB = null;


	private MBusDeviceInterface m_device = null;
	private boolean m_hasMoreTelegrams = false;
	private long m_serialNumber = 0;


	public MBusParser( MBusDeviceInterface device ) {

		tabellaVIFE_FD = new TabellaVIFE();
		tabellaVIFE_FB = new TabellaVIFE();

        tabellaVIFE_FD.put( 0xC, "BINARY", "Manufacturer", "" );
        tabellaVIFE_FD.put( 0x17, "BINARY", "Error flags", "" );
        tabellaVIFE_FD.put( 0x1B, "BINARY", "Digital input", "" );

        tabellaVIFE_FB.put( 0x17, "BINARY", "Error flags", "" );
        tabellaVIFE_FB.put( 0x1B, "BINARY", "Digital input", "" );

		m_device = device;
	}

	public boolean hasMoreTelegrams() { return m_hasMoreTelegrams; }
	public long getSerialNumber() {
	    return m_serialNumber;
    }

	/**
	 * Returns null for an ACK, a malformed frame or a truncated record; otherwise returns the
	 * records whose translation is marked done, keyed by their id.
	 */
	public Hashtable<Integer,MBusData> parse( byte[] m ) {

		Hashtable<Integer,MBusData> hash = new Hashtable<Integer,MBusData>();
		m_hasMoreTelegrams = false;


		// Long Frame: [0x68 L L 0x68 C A CI 0x72 M77 M76 M75 M74 MV VC ST 0x68 vif DR] xxxx XX 0x16
		// Short Frame:  [E5] or [0x10 function CS 0x16]


		/*********************************************************/
		/*   VALIDATE MESSAGE                                    */
		/*********************************************************/

		if ( m.length == 1 && m[0] == (byte)0xE5 ) {
			Logger.log( "ACK (0xE5) received.");
			// A bare 0xE5 carries no data; the flag tells the caller that more telegrams may
			// follow.
			m_hasMoreTelegrams = true; // if some more should follow !!!
			return null;
		}

		if ( m.length < 21 ) { // 19-byte header plus checksum and stop byte
			Logger.log( "Frame too short (" + m.length + " bytes)", 3 );
			return null;
		}

		if ( m[ m.length-1 ] != 0x16 ) {
			Logger.log( "Terminator character 0x16 not present!", 3 );
			return null;
		}

		// The second test makes the condition true for every frame that reaches here, since it is
		// at least 21 bytes long.
		if ( ( m[0] == 0x68 && m[0x01] > 3 ) || ( m.length > 10 ) ) { // check parity

			// The checksum covers everything from C through the data, i.e. all bytes except the
			// first four and the last two.
			byte[] buffer = new byte[ m.length-6 ];
			for ( int i = 0; i < buffer.length; i++ ) {
				buffer[i] = m[i+4]; // C - A - CI - DATA ...
			}
			byte parity = MBusUtility.checksum(buffer);

			if ( parity != m[ m.length - 2 ] ) {

				Logger.log( "Error wrong parity 0x" + Integer.toHexString(m[m.length-2]) + ", expected 0x"
						         + Integer.toHexString(parity) + ")", 3 );
				return null;
			}
		}


		/******************************************/
		/* START PARSING TELEGRAM                 */
		/******************************************/

		int frameLength = m[01] + 6; // L field plus start, length, checksum and stop bytes
		byte returnedAddress = m[05];
		int version = (0xF0 & m[13]) >> 4;
		int objectVersion = 0x0F & m[13];
		byte medium = m[14];
		byte status = m[16];
		String manufacturerCode = MBusUtility.getManufacturer(new byte[]{m[11], m[12]});
		m_serialNumber = MBusUtility.bcd(new int[]{m[07], m[8], m[9], m[10]});


		// Example: a 30-byte frame yields 9 payload bytes, starting at index 19.
		int[] telegramData = new int[m.length-21]; // skip the 19-byte header, drop checksum and stop byte
		for ( int i = 0; i < telegramData.length; i++ ) {
			telegramData[i] = (int)( (m[i+19] & 0xFF) );
		}


		Logger.log( "Frame length: " + frameLength );
		Logger.log( "Returned address: " + returnedAddress );
		Logger.log( "Serial number: " + m_serialNumber );
		Logger.log( "Version: " + version + "." + objectVersion );
		Logger.log( "Medium: " + medium );
		Logger.log( "Status: " + Integer.toBinaryString(status) );
		Logger.log( "Manufacturer: " + manufacturerCode );


		/*********************************************************/
		/*   ANALIZZA DATA PAYLOAD                               */
		/*********************************************************/

		// parse data blocks
		int T, lunghezza;
		int cursore = 0;
		int dbdif,byteVIF,byteDIFE;
		boolean hasNextDataRecord;
		int tariff, unitBit;
		long storageNumber;
		int[] integervalue;
		int[] datafieldIntArray;
		MBusData MBdata;
		Number data;


		byteVIF = byteDIFE = -1;
		integervalue = null;
		MBdata = null;


		while ( cursore < telegramData.length ) {

			int funcField = 0;
			dbdif = telegramData[ cursore++ ]; // initially first is DIF (first byte)
			lunghezza = MBusUtility.getLunghezzaTipo(dbdif); // length of normal data type
			hasNextDataRecord = MBusUtility.hasExtension(dbdif);
			funcField = MBusUtility.getFunctionField(dbdif); // Instantaneous=0, Maximum=1, Minimum=2, Errors=3
			// The DIF holds only the lowest storage bit; each DIFE adds four more above it.
			storageNumber = MBusUtility.getStorageNumberLSB(dbdif); // lowest storage number bit from the DIF
			tariff = unitBit = -1; // -1 if no DIFE follows
			T = 0;

			if ( lunghezza == -1 ) {
				Logger.log( "Unknown data type, parse stopped [DIF: " + dbdif + " (0x"
						     + Integer.toHexString(dbdif & 0xFF ) + ")]", 3 );
				return null;
			}

			// Manufacturer data ends parsing: all remaining bytes go to the device, and what it
			// translates joins the records already decoded.
			if ( dbdif == 0x0F ) { // Manufacturer specific data
				Logger.log( "Start of manufacturer specific data.");

				integervalue = new int[ telegramData.length - cursore ];
				for ( int i = 0; i < integervalue.length; i++ ) {
					integervalue[i] = telegramData[cursore++] & 0xFF;
				}

				Hashtable<Integer,MBusData> specific = m_device.translateManufacturerSpecificData( integervalue );
				if ( specific != null ) hash.putAll( specific );
				break; // !!!! quit execution after this
			}

			// 0x1F carries no VIF or data, so the loop moves straight on to the next byte.
			if ( dbdif == 0x1F ) {
				Logger.log( "Data will continue in the next frame", 2 );
				m_hasMoreTelegrams = true;
				continue;
			}

			Logger.log( "byteDIF: 0x" + Integer.toHexString(dbdif & 0xFF ) + " - Function Field: "
					                 + FUNCTION_FIELD[ funcField ] );

			if ( hasNextDataRecord ) {
				tariff = 0;
			}

			int difeStart = cursore;
			while ( hasNextDataRecord ) { // more DIFE's, aka 7 bits subunit/tariff/storage
				if ( cursore >= telegramData.length ) {
					Logger.log( "Unexpected end of telegram data", 3 );
					return null;
				}
				byteDIFE = telegramData[cursore++];
				hasNextDataRecord = MBusUtility.hasExtension(byteDIFE); // more DIF extensions
				unitBit = MBusUtility.getUnitBit(byteDIFE); // subunit
				// The first DIFE fills bits 1 to 4, the second bits 5 to 8; e.g. DIF bit 1 plus a
				// DIFE storage of 2 gives 1 | (2 << 1) = 5.
				storageNumber |= MBusUtility.getStorageNumber(byteDIFE) << (4*T + 1);  // storage number
				// Each DIFE adds two tariff bits above the previous ones, so the first DIFE ends up
				// in the lowest bits.
				tariff |= MBusUtility.getTariff(byteDIFE) << (2*T);  // tariff bits of all the DIFEs combined
				T++;
				Logger.log( "byteDIFE: 0x" + Integer.toHexString(byteDIFE & 0xFF ) + " - Tariff: 0x"
						         + Integer.toHexString(MBusUtility.getTariff(byteDIFE)));
			}


			// Each bounds check before a read makes a truncated record return null instead of
			// throwing.
			if ( cursore >= telegramData.length ) {
				Logger.log( "Unexpected end of telegram data", 3 );
				return null;
			}
			byteVIF = telegramData[cursore++]; // first VIF
			hasNextDataRecord = MBusUtility.hasExtension(byteVIF); // is VIF ext bit set
			Logger.log( "byteVIF: 0x" + Integer.toHexString(byteVIF & 0xFF ));

			int K = 0; // count number of extra vifes
			// The VIFE start is saved so the extensions can be copied after counting them; DIFEs
			// are copied the same way from difeStart.
			int temp = cursore;
			while ( hasNextDataRecord ) { // more VIFE's
				if ( cursore >= telegramData.length ) {
					Logger.log( "Unexpected end of telegram data", 3 );
					return null;
				}
				int byteVIFE = telegramData[cursore++];
				hasNextDataRecord = MBusUtility.hasExtension(byteVIFE);
				K++;
				Logger.log( "byteVIFE: 0x" + Integer.toHexString(byteVIFE & 0xFF ));
			}

			int[] vifes = new int[ K ]; // 7 bits
			for ( int i = 0; i < K; i++ ) {
				vifes[i] =  telegramData[temp + i] & 0xFF;
			}

			int[] difes = new int[ T ];
			for ( int i = 0; i < T; i++ ) {
				difes[i] = telegramData[difeStart + i] & 0xFF;
			}


			if ( lunghezza == -2 ) { // lvar: variable length (first byte), and then the data ...
				if ( cursore >= telegramData.length ) {
					Logger.log( "Unexpected end of telegram data", 3 );
					return null;
				}
				lunghezza = MBusUtility.getLVARLength( telegramData[cursore++] );
			}

			// The declared length must fit in the remaining payload, otherwise the whole telegram
			// is rejected.
			if ( lunghezza < 0 || lunghezza > telegramData.length - cursore ) {
				Logger.log( "Data length error", 3 );
				return null;
			}

			datafieldIntArray = new int[ lunghezza ];
			for ( int i = 0; i < lunghezza; i++ ) {
				datafieldIntArray[i] = telegramData[cursore++] & 0xFF;
			}


			data = MBusUtility.conversione( dbdif, datafieldIntArray );


			Logger.log("Data: ");
			for ( int i = 0; i < datafieldIntArray.length; i++ ) {
				Logger.log("0x" + Integer.toHexString(datafieldIntArray[i] & 0xff) + " ");
			}

            if ( data != null ) Logger.log(" [" + data.doubleValue() + "] Storage number: " + storageNumber);


			/**************************************************************************/
			/*   TRADUCI DATI                                                         */
			/**************************************************************************/

			MBdata = null;
			// The device decoder is tried first; the built-in tables are used only when it returns
			// null.
			if ( byteVIF == 0xFD ) { // Linear-VIF-Extension (Secondary)

				// byteDIFE is the last DIFE read so far in this telegram, not reset per record, so
				// it can hold a value from an earlier record.
				MBdata = m_device.decode( dbdif, byteDIFE, difes, byteVIF, vifes, data );
				if ( MBdata == null ) MBdata = VIFTableExtension.parse( tabellaVIFE_FD, vifes, data );
				Logger.log("VIF type: LINEAR VIF-EXTENSION (" + Integer.toHexString(byteVIF) + ")"
						            + " [" + MBdata + "]");
			}
			else if ( byteVIF == 0xFB ) { // Linear-VIF-Extension

				MBdata = m_device.decode( dbdif, byteDIFE, difes, byteVIF, vifes, data );
				if ( MBdata == null ) MBdata = VIFTableExtension.parse( tabellaVIFE_FB, vifes, data );
				Logger.log("VIF type: LINEAR VIF-EXTENSION (" + Integer.toHexString(byteVIF) + ")"
						            + " [" + MBdata + "]");
			}
			else if ( ( byteVIF & 0x7F ) <= 0x7B ) { // Linear-VIF-NO-Extension (Primary)

				MBdata = m_device.decode( dbdif, byteDIFE, difes, byteVIF, vifes, data );
				if ( MBdata == null ) MBdata = PrimaryVIFTable.parseVIF( byteVIF, data );
				Logger.log("VIF type: PRIMARY VIF (" + Integer.toHexString(byteVIF) + ")"
						            + " [" + MBdata + "]");
			}


			if ( MBdata != null ) {
				MBdata = m_device.translate( MBdata,
						storageNumber, unitBit, funcField, tariff,
						dbdif, byteDIFE, difes, byteVIF, vifes );

				// Records the device does not mark as translated are dropped.
				if ( MBdata.isTranslated() ) {
					hash.put( MBdata.getID(), MBdata );
				}
			}
		}

		printValues(hash);

		return hash;
	}

	public void printValues(Hashtable<Integer,MBusData> values) {
		//stampa i valori ricevuti
		Enumeration<Integer> e = values.keys();
		Enumeration<MBusData> f =  values.elements();

		Logger.log("DATA PARSED FROM DEVICE");

		while(e.hasMoreElements()){
			Integer key = (Integer)e.nextElement();
			MBusData val= (MBusData)f.nextElement();

			Logger.log("Data ID: " + key + " description: " + val.getTranslatedDescription() + " value = " + val.getValue());
		}
	}


	/**
	 * Indexed by the two-bit function field, values 0 to 3.
	 */
	protected static final String[] FUNCTION_FIELD = {
			"Istantaneous value", "Maximum value", "Minimum value", "Value during error state" };

}
