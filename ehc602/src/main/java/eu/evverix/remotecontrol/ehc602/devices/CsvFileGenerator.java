/*
 * Writes a CSV list of datapoints, one row per register value, through static writer state that
 * every method shares. Calls must run in order: init opens the file and arms the header flag, each
 * add writes rows, and close flushes the buffer to disk. The first add also writes the column
 * header and a ping row. Writable points get a "4"-prefixed address and "rw"; other points get "3"
 * and "r". A read-only bit array becomes one row per bit.
 */
package eu.evverix.remotecontrol.ehc602.devices;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Class implementing simple CCB-compatible CSV file generator.
 */
public class CsvFileGenerator {
	
	/**
	 * These are static, so only one CSV file is open at a time; add and addHeader use m_bw
	 * directly, so calling them before a successful init throws NullPointerException.
	 */
	private static FileWriter m_fw = null;
	private static BufferedWriter m_bw = null;
	/**
	 * Set by init and cleared by the first add, so the header comes before the first datapoint
	 * row.
	 */
	private static boolean m_addHeader = false;
	
	/**
	 * Initialize CSV generator
	 * @param fname full file name and path
	 */
	public static void init(String fname) {
		try {
			m_fw = new FileWriter(fname);
			m_bw = new BufferedWriter(m_fw);
			
			m_addHeader = true;
			
		}catch( IOException e) {
			// When opening fails the exception is only logged and m_addHeader stays unchanged.
			Logger.logException(e);
		}
	}
	
	/**
	 * Add new datapoint. The header is written before the first datapoint.
	 * @param dp datapoint to write
	 */
	public static void add(DataPoint dp) {
		
		if( m_addHeader == true) {
			// The ping row takes the address of whichever datapoint is added first.
			addHeader(dp.getAddress());
			
			m_addHeader = false;
		}
		
		try {
			if( dp.isWriteable() ) {
				m_bw.write(dp.getName() + "," + formatAddress("4", dp.getAddress()) +
						"," + csvType(dp.getType()) + ",rw,," + //Scale empty
						dp.getDescr() + "," + validate(dp.getUnit()) + "," + 
						createTags("4", dp.getAddress(), dp.getTags()) + ",notCategorized/input");
				
				m_bw.newLine();
				
			}else {
				// A read-only bit array gets no row of its own, only one row per bit added through
				// addBit.
				if( dp.getType() == DataPoint.TYPE_BITARRAY_16 ) {
					//Add bits for bitarray 
					List<BitDataPoint> bitPoints = ((BitArrayDataPoint)dp).getBits();
					// Example: bit 3 named "alarm" at address 9 with no unit or tags gives
					// alarm_bit3,30010,bit:3,r,,descr,,uuid:"30010-04",notCategorized/input.
					for( BitDataPoint bit : bitPoints) {
						//name_bitNo,regNo,...,bit:no,...
						m_bw.write(bit.getName() + "_bit" + bit.getBit() +
								"," + formatAddress("3", bit.getAddress()) + ",bit:" + bit.getBit() + ",r,," +
								bit.getDescr() + "," + validate(bit.getUnit()) + ",");
						
						//Create and add tags
						m_bw.write( createTags("3", bit.getAddress(), bit.getBit(), bit.getTags() ) );
						
						m_bw.write(",notCategorized/input");
						
						m_bw.newLine();
					}
				}else {
					m_bw.write(dp.getName() + "," + formatAddress("3", dp.getAddress()) +
							"," + csvType(dp.getType()) + ",r,," + //Scale empty
							dp.getDescr() + "," + validate(dp.getUnit()) + "," + 
							createTags("3", dp.getAddress(), dp.getTags()) + ",notCategorized/input");
					
					m_bw.newLine();
				}
				
			}
		}catch (IOException e) {
			Logger.logException(e);
		}
	}
	
	/**
	 * Add file header and ping register
	 */
	public static void addHeader(int baseAddress) {
		try {
			// The header has nine columns, and every row below fills all nine, leaving scale
			// empty.
			m_bw.write("name,addr,data,rw,scale,dis,unit,tags,folderPath");
			m_bw.newLine();

			//Add CCB ping register
			m_bw.write("ping," + formatAddress("3", baseAddress) + ",u2,r,,Ping,,,");
			m_bw.newLine();

		}catch( IOException e) {
			Logger.logException(e);
		}
	}
	
	/**
	 * Close file - needed to write flush buffers properly!
	 */
	public static void close() {
		// Makes close a no-op before init; closing m_bw flushes buffered rows before m_fw is
		// closed.
		if( m_bw != null ) {
			try {
				m_bw.close();
				m_fw.close();
			}catch(IOException e) {
				Logger.logException(e);
			}
		}
	}
	
	private static String createTags(String type, int register, String tags) {
		// A bit of -1 makes formatUUID end in "-00", so a whole register at address 0 with type
		// "3" gets uuid 30001-00.
		return createTags(type, register, -1, tags);
	}
	
	private static String createTags(String type, int register, int bit, String tags) {
		
		// Null tags become empty, so the field holds only the uuid.
		String valid_tags = validate(tags);

		if( valid_tags.length() > 0 ) {
			return valid_tags + " uuid:\"" + formatUUID(type, register, bit) + "\"";
		}else {
			return "uuid:\"" + formatUUID(type, register, bit) + "\"";
		}

	}
	
	private static String formatUUID(String type, int address, int bit) {
		return formatAddress(type, address) + "-" + String.format("%02d", (bit + 1) );
	}
	
	private static String csvType(int type) {
		String ret = null;
		switch(type) {
		case DataPoint.TYPE_INT16:
		case DataPoint.TYPE_TEMPERATURE:
			ret = "u2";
			break;
		case DataPoint.TYPE_INT32:
			ret = "u4";
			break;
		case DataPoint.TYPE_FLOAT32:
			ret = "f4";
			break;
		// TYPE_BITARRAY_16 and TYPE_BIT fall through to an empty type string.
		default:
			ret = "";
			break;
		}
		
		return ret;
	}
	
	private static String formatAddress(String reg, int address) {
		// Addresses are written 1-based and zero-padded to four digits, so address 41 with type
		// "4" becomes 40042.
		return (reg + String.format("%04d", (address + 1) ) );
	}
	
	private static String validate(String str) {
		if( str != null)
			return str;
		else
			return "";
	}

}
