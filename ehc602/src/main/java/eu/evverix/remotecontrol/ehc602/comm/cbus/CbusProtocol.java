package eu.evverix.remotecontrol.ehc602.comm.cbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.IOException;
import java.util.Calendar;

/**
 * Base for CBUS framing over a Connection; subclasses supply the packet length rule, the minimal
 * packet size and the parsing.
 */
public abstract class CbusProtocol extends Protocol {

	// CBUS MODBUS operation mode
	public static final int CBUS_MODE_MASTER = 0;
	public static final int CBUS_MODE_SLAVE  = 1;
	
	// Register bytes reversing definitions
	public static final int REVERSE_NONE = 0;
	public static final int REVERSE_WORD = 1;
	public static final int REVERSE_BYTE = 2;
	
	/**
	 * CBUS operation mode: master/slave
	 */
	protected int m_mode = CBUS_MODE_MASTER;
	
	
	/**
	 * Protocol constructor
	 * 
	 * @param p_connection
	 * @param p_mode
	 * @param reverseRegBytes
	 */
	public CbusProtocol(Connection p_connection, int p_mode, int reverseRegBytes) {
		super(p_connection, reverseRegBytes);
		m_mode = p_mode;
	}
	
	/**
	 * @return CBUS mode
	 */
	public int getMode() {
		return m_mode;
	}

	/**
	 * Send methods
	 * @param p_data frame to send
	 */
	@Override
	public void send(byte[] p_data) {
		try {
			clearBuffer();
			m_connection.write(p_data);
			Logger.log("Sent " + p_data.length + "bytes to " + m_connection.getPortName(), 0);
			Logger.log("Data: " + trace(p_data), 0);
		} catch (IOException e) {
			Logger.log("Send to " + m_connection.getPortName(), 4);
			Logger.logException(e);
		}
	}

	/**
	 * Read 'size' of bytes
	 * 
	 * @param p_size size of chunk to read
	 * @param p_timeout timeout to complete the read call
	 * 
	 * @return array of chunk read
	 */
	protected byte[] readChunk(int p_size, long p_timeout) {
		// Polls every 10 ms until p_size bytes are pending or p_timeout passes. Returns null if
		// nothing arrived, or a shorter array if only part arrived. An IOException is logged and
		// polling goes on until the timeout.
		byte[] result = null;
		long start = SysTime.now();
		while (true) {
			try {
				if (m_connection.available() >= p_size) {
					result = new byte[p_size];
					m_connection.read(result);
					Logger.log("Read packet, length: " + result.length);
					break;
				}
				// Check timeout to finish reading
				if (SysTime.now() - start > p_timeout) {
					// After the timeout, whatever is pending is still returned, so the caller can
					// tell a short packet from silence.
					if (m_connection.available() > 0) {
						result = new byte[m_connection.available()];
						m_connection.read(result);
						Logger.log("Incomplete packet, read length: " + result.length);
					}
					break;
				}
				sleepMs(10L);
			} catch (IOException e) {
				Logger.log("Read from " + m_connection.getPortName(), 4);
				Logger.logException(e);
				if (SysTime.now() - start > p_timeout)
					break;
				sleepMs(10L);
			}
		}
		return result;
	}

	/**
	 * Read remaining packet data
	 * 
	 * @param p_head array of bytes read
	 * @param p_timeout timeout for reading
	 * 
	 * @return packet full data
	 */
	protected byte[] readPacketData(byte[] p_head, long p_timeout) {
		// Check full packet received
		int size = computeRecvPacketLength(p_head);
		// If the head already covers the computed size it is returned as is, including any bytes
		// past that size.
		if (p_head.length >= size) {
			return p_head;
		}

		// Read remaining packet data
		int readSize = size - p_head.length;
		Logger.log("Read remaining size: " + readSize + ", timeout = " + p_timeout);
		// The chunk may be shorter than readSize after a timeout, so the joined packet can still
		// fall short of size.
		byte[] recvData = readChunk(readSize, p_timeout);
		if (recvData == null){
			return null;
		}
		
		// Join packets
		return combine(p_head, recvData);
	}

	/**
	 * Flush buffers for receiving side
	 */
	protected void clearRecvBuffer() {
		try {
			// Clear all pending data
			int available = m_connection.available();
			if (available > 0) {
				// Pending input is read and dropped so it cannot be taken for the next reply.
				byte[] toThrow = new byte[available];
				m_connection.read(toThrow);
				Logger.log("Thrown away " + available + " bytes.", 2);
				Logger.log("Data: " + trace(toThrow), 0);
			}
		} catch (IOException e) {
			Logger.log("Read from " + m_connection.getPortName(), 4);
			Logger.logException(e);
		}
	}

	/**
	 * Add the CRC to the frame data
	 * 
	 * @param p_data data frame
	 * 
	 * @return data frame with CRC added
	 */
	protected byte[] addCrc(byte[] p_data) {
		// Compute CRC
		byte crc = 0;
		// Callers must reserve the final byte of the frame for the checksum; it is overwritten in
		// place and the same array is returned.
		crc = crc(p_data);

		// Add CRC
		p_data[p_data.length - 1] = crc;
		
		return p_data;
	}

	/**
	 * Compute CRC
	 * 
	 * @param p_data data frame to compute CRC for
	 */
	protected byte crc(byte[] p_data) {
		// Compute crc
		byte crc = 0;
		// The checksum is the 8-bit sum of every byte except the last, wrapping modulo 256. For
		// example, 0x10 + 0xF5 = 0x105, which is stored as 0x05.
		for (int i = 0; i < p_data.length - 1; i++) {
			crc += p_data[i] & 0xff;
		}
		return crc;
	}

	/**
	 * Perform CRC check
	 * 
	 * @param p_data data frame to check
	 * 
	 * @return true if CRC is ok, false otherwise
	 */
	protected boolean crcCheck(byte[] p_data) {
		// Frames shorter than 3 bytes, or null, are rejected before any sum is taken.
		if (p_data == null || p_data.length < 3) {
			return false;
		}
		// Compute and check crc
		byte recv = p_data[p_data.length - 1];
		byte comp = crc(p_data);
		return (recv == comp);
	}

	// ================= CONVERT METHODS

	/**
	 * Convert regs (int[]) to String
	 * 
	 * @param regs int[] to be converted (bytesDB included)
	 * 
	 * @return String from int[] - no DB-bytes
	 */
	public String regsToString(int[] regs, int bytesDB) {
		String s = new String();
		// Each register yields its high byte first, and text stops at the first zero byte. With an
		// odd bytesDB the low byte of the last register is dropped. For example, {0x4142, 0x4300}
		// gives "ABC".
		boolean oddBytesDB = (bytesDB % 2 == 1) ? true : false;
		for (int i = 0; i < regs.length; i++) {
			char c0 = (char) ((regs[i] >> 8) & 0xff);
			char c1 = (char) (regs[i] & 0xff);
			if (c0 == (char)0x00) {
				// break at the end of response
				break;
			}
			s += c0;
			if (oddBytesDB && i == (regs.length - 1) || c1 == (char)0x00) {
				// break when a single db bit is requesetd
				// bytesDB % 2 ... 1 => one bit requested => received response has only single bytes
				break;
			}
			s += c1;
		}
		return s;
	}
	
	/**
	 * byte[] to int[]
	 * 
	 * @param bytes array of bytes to cast to int[]
	 * 
	 * @return array of integers
	 */
	public static int[] toIntArray(byte[] bytes) {
		// Bytes are paired big-endian, and an odd trailing byte goes into the high half of an
		// extra register. For example, {0x01, 0x02, 0x03} gives {0x0102, 0x0300}.
		int numReg = bytes.length / 2;
		if (bytes.length % 2 > 0) {
			numReg += 1;
		}
		int[] result = new int[numReg];
		for (int x = 0; x < bytes.length / 2; x++) {
			result[x] = ((bytes[2 * x] & 0xff) << 8) | (bytes[2 * x + 1] & 0xff);
		}
		// Handle uncompleted packet (don't pad with 0 at low bits)
		if (bytes.length % 2 > 0) {
			result[result.length - 1] = bytes[bytes.length - 1] << 8;
		}
		return result;
	}

	/**
	 * int[] to byte[]
	 * 
	 * @param regs array of registers to cast to byte[]
	 * @param byte_length number of bytes in the result
	 * 
	 * @return array of bytes
	 */
	public static byte[] toByteArray(int[] regs, int byte_length) {
		// regs must hold at least (byte_length + 1) / 2 entries; an odd last byte takes the high
		// half of that register.
		byte[] result = new byte[byte_length];
		for (int x = 0; x < byte_length / 2; x++) {
			result[2 * x] = (byte) ((regs[x] >> 8) & 0xff);
			result[2 * x + 1] = (byte) ((regs[x]) & 0xff);
		}
		// Handle uncompleted packet (don't pad with 0 at low bits)
		if (byte_length % 2 > 0) {
			result[result.length - 1] = (byte) ((regs[byte_length / 2] >> 8) & 0xff);
		}
		return result;
	}

	/**
	 * Convert byte to hex value
	 * 
	 * @param p_in byte to convert
	 * 
	 * @return hex string of the byte
	 */
	public static String toHex(byte p_in) {
		String out = Integer.toHexString((p_in) & 0xff).toUpperCase();
		int len = out.length();
		if (len == 1) {
			out = "0" + out;
		}
		out = "0x" + out;
		return out;
	}

	/**
	 * Convert int to 2 bytes in hex values
	 * 
	 * @param p_in int to convert
	 * 
	 * @return hex string of the int
	 */
	public static String toDualHex(int p_in) {
		String out = toHex((byte) ((p_in >> 8) & 0xff));
		out += " ";
		out += toHex((byte) ((p_in) & 0xff));
		return out;
	}

	/**
	 * Convert byte array to string of concatenated hex values
	 * 
	 * @param p_in byte array to convert
	 * 
	 * @return hex string of the byte array
	 */
	public static String trace(byte[] p_in) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < p_in.length; i++) {
			// Bytes are not zero-padded here, so 0x05 appears as "5".
			sb.append(Integer.toHexString(p_in[i] & 0xff) + " ");
		}
		return sb.toString();
	}

	/**
	 * Convert int[] to long
	 * 
	 * @param in int[] to be converted
	 * @param order 0: little endian(word order), 1: big endian, 2: little endian(byte order)
	 * 
	 * @return long containing regs
	 */
	public static long toLong(int[] in, int order) {
		// In order 0 the last register is least significant: {0x1234, 0x5678} gives 0x12345678,
		// while order 1 gives 0x56781234. Order 2 also swaps the two bytes inside each register.
		// Any other order returns 0.
		long sum = 0L;
		if (order == 0) {
			for (int x = 0; x < in.length; x++) {
				sum += ((long) in[in.length-1-x]) << 16 * x;
			}
		}
		else if (order == 1) {
			for (int x = 0; x < in.length; x++) {
				sum += ((long) in[x]) << 16 * x;
			}
		}
		else if (order == 2) {
			for (int x = 0; x < in.length; x++) {
				sum += ((long) (((in[in.length-1-x] & 0xff) << 8) | ((in[in.length-1-x] >> 8) & 0xff))) << 16 * x;
			}
		}
		return sum;
	}

	/**
	 * Convert int[] to float
	 * 
	 * @param in int[] to be converted
	 * @param order 0: little endian(word order), 1: big endian, 2: little endian(byte order)
	 * 
	 * @return float containing regs
	 */
	public static float toFloat(int[] in, int order) {
		// Only the low 32 bits survive the cast, so two registers are used.
		return Float.intBitsToFloat((int) toLong(in, order));
	}

	/**
	 * Convert byte[] to float
	 * 
	 * @param in byte[] to be converted
	 * @param order 0: little endian, 1: big endian
	 * 
	 * @return float containing bytes
	 */
	public static float convShortToFloat(byte[] in, int order) {
		// The short is widened numerically, not reinterpreted as float bits.
		short value = toShort(in, order);
		return value;
	}

	/**
	 * Convert int[] representing binary-coded-decimal to long
	 * 
	 * @param in int[] to be converted
	 * @param order 0: little endian(word order), 1: big endian, 2: little endian(byte order)
	 * 
	 * @return long containing bcd value
	 */
	public static long fromBCD(int[] in, int order) {
		// In order 0 the first register gives the leading digits: {0x1234, 0x0056} gives 12340056.
		// Any other order leaves the string empty, and parseLong then throws
		// NumberFormatException.
		StringBuilder sb = new StringBuilder();
		byte hi, lo;
		if (order == 0) {
			for (int x = 0; x < in.length; x++) {
				hi = (byte) ((in[x] >> 8) & 0xff);
				lo = (byte) ((in[x]) & 0xff);
				sb.append(bcdToString(hi));
				sb.append(bcdToString(lo));
			}
		}
		else if (order == 1) {
			for (int x = 0; x < in.length; x++) {
				hi = (byte) ((in[in.length-1-x] >> 8) & 0xff);
				lo = (byte) ((in[in.length-1-x]) & 0xff);
				sb.append(bcdToString(hi));
				sb.append(bcdToString(lo));
			}
		}
		else if (order == 2) {
			for (int x = 0; x < in.length; x++) {
				hi = (byte) ((in[in.length-1-x] >> 8) & 0xff);
				lo = (byte) ((in[in.length-1-x]) & 0xff);
				sb.append(bcdToString(lo));
				sb.append(bcdToString(hi));
			}
		}
		return Long.parseLong(sb.toString());
	}

	/**
	 * Convert individual BCD byte to string representation
	 * 
	 * @param b byte to be converted
	 * 
	 * @return string containing 2 digits (0-9)
	 */
	private static String bcdToString(byte b) {
		StringBuilder sb = new StringBuilder();
		byte high = (byte) (b & 0xf0);
		// Shifting a byte promotes it with sign extension, so the nibble is masked again after the
		// shift.
		high >>>= (byte) 4;
		high = (byte) (high & 0x0f);
		byte low = (byte) (b & 0x0f);
		sb.append(high);
		sb.append(low);
		return sb.toString();
	}

	/**
	 * Convert byte[] to short
	 * 
	 * @param in byte[] to be converted
	 * @param order 0: little endian, 1: big endian
	 * 
	 * @return short value containing bytes
	 */
	public static short toShort(byte[] in, int order) {
		short sum = 0;
		if (order == 0) {
			for (int x = 0; x < in.length; x++) {
				// In order 0 the last byte is least significant: {0x01, 0x02} gives 0x0102, and
				// order 1 gives 0x0201.
				sum += (in[in.length-1-x] & 0xff) << 8 * x;
			}
		}
		else if (order == 1) {
			for (int x = 0; x < in.length; x++) {
				sum += (in[x] & 0xff) << 8 * x;
			}
		}
		return sum;
	}

	/**
	 * Convert to signed integer (twos complement)
	 * 
	 * @param v integer value
	 * @return signed integer
	 */
	public static int twosToSignedInt(int v) {
		// Reads the value as a 16-bit two's complement number: 0xFFFF gives -1 and 0x8000 gives
		// -32768. Values without bit 15 set are returned unchanged.
		if ((v & 0x8000) > 0) {
			v -= 1;        // subtract 1
			v = -(v ^ 0xffff); // invert bits and add sign
		}
		return v;
	}

	
	// =================== CONVERSION TO DATE METHODS

	/**
	 * Converts array of bytes from clock units (UPX) packets to true Calendar.
	 * 
	 * @param bytes Array of bytes from clock-units read or operation result. LSB represents minutes.
	 * @return Calendar object or null if the array is null or shorter than 7 bytes.
	 */
	public static Calendar dateUPXtoCalendar(byte[] bytes) {
		Calendar result = null;
		// Bytes 0 to 5 are decoded, but 7 bytes are required. Years map to 2000 to 2099, and
		// seconds are forced to 0.
		if (bytes != null && bytes.length >= 7) {
			result = SysTime.getCalendar();
			// Read required values
			int mi = bcdpToInt(bytes[0]);
			int hh = bcdpToInt(bytes[1]);
			// Ignore day of week
			UPXToDayOfWeek(bytes[2]);
			int dd = bcdpToInt(bytes[3]);
			int mm = bcdpToInt(bytes[4]);
			int yy = bcdpToInt(bytes[5]);
			// Ignore battery
			// Set params to calendar
			result.set(Calendar.MINUTE, mi);
			result.set(Calendar.HOUR_OF_DAY, hh);
			result.set(Calendar.DAY_OF_MONTH, dd);
			result.set(Calendar.MONTH, mm - 1);
			result.set(Calendar.YEAR, 2000 + yy);
			result.set(Calendar.SECOND, 0); // set second to 0
		}
		return result;
	}
	
	/**
	 * Converts Calendar object to byte array to UPX clock format.
	 * 
	 * @param cal Calendar (Java) object
	 * @return byte array in UPX clock format or null
	 */
	public static byte[] calendarToDateUPX(Calendar cal) {
		byte[] result = null;
		if (cal != null) {
			// Layout is minute, hour, weekday, day, month, two-digit year, a DST flag (1 when a
			// DST offset applies), then the fixed value 254.
			result = new byte[8];
			result[0] = intToBcdp(cal.get(Calendar.MINUTE));
			result[1] = intToBcdp(cal.get(Calendar.HOUR_OF_DAY));
			result[2] = dayOfWeekToUPX(cal.get(Calendar.DAY_OF_WEEK));
			result[3] = intToBcdp(cal.get(Calendar.DAY_OF_MONTH));
			result[4] = intToBcdp(cal.get(Calendar.MONTH) + 1);
			result[5] = intToBcdp(cal.get(Calendar.YEAR) - 2000);
			result[6] = (byte) (cal.get(Calendar.DST_OFFSET) > 0 ? 1 : 0);
			result[7] = (byte) 254;
		}
		return result;
	}
	
	/** Converts Java calendar representation of day-of-week to UPX format.
	 * 
	 * @param dayOfWeek Day of the week from Calendar.getInstance()
	 * @return Day of the week for UPX
	 */
	private static byte dayOfWeekToUPX(int dayOfWeek) {
		// Calendar counts Sunday as 1, which maps to 7; Monday (2) maps to 1, and so on.
		if (dayOfWeek == 1) {
			return 7;
		} else {
			return (byte) (dayOfWeek - 1);
		}
	}
	
	/** Converts UPX representation of day-of-week to Java Calendar class representation.
	 * 
	 * @param upxDayOfWeek Day of week in UPX format
	 * @return Day of week in Calendar class representation
	 */
	private static int UPXToDayOfWeek(byte upxDayOfWeek) {
		if (upxDayOfWeek == 7) {
			return 1;
		} else {
			return upxDayOfWeek + 1;
		}
	}
	
    /**
     * Converts BCD-P (binary coded decimal with parity) byte to integer.
     * 
     * @param bcdp BCD-parity byte to be converted
     * @return Decoded BCD value without the parity.
     */
	public static int bcdpToInt(byte bcdp) {
		// Variable for our integer
		int result = 0;
		// Get most significant BCD nibble
		result += ((bcdp & 0xF0) >> 4) * 10;
		// Get less significant BCD nibble
		result += (bcdp & 0x0F);
		// Return result
		return result;
	}
	
	/** Converts integer to BCD-P notation.
	 * 
	 * @param value Value to be coded (assuming it's range 0-99)
	 * @return BCD-P notation for the passed value
	 */
	public static byte intToBcdp(int value) {
		// Variable for our byte
		int result = 0;
		// Strip most significant part
		result += ((value / 10) & 0x0F) << 4; 
		// Strip smallest part
		result += (value % 10) & 0x0F;
		// Return result
		return (byte) result;
	}

	// ================= PACKET PARSING METHODS	
	
	/**
	 * Parse received packet
	 * 
	 * @param p_recv received packet
	 * 
	 * @return packet data
	 */
	protected abstract byte[] parse(byte[] p_recv);

	/**
	 * Compute expected received packet length
	 * based on data in received packet prefix
	 * 
	 * @param p_head packet prefix
	 * @return expected packet size
	 */
	protected abstract int computeRecvPacketLength(byte[] p_head);
	
	/**
	 * @return size of minimal received packet
	 */
	protected abstract int getRecvPacketMinSize();

}
