package eu.evverix.remotecontrol.ehc602.comm.modbus;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.IOException;

/**
 * Abstract class for implementation of basic functions of MODBUS protocol.
 * <p>
 * Operation Mode is specified by m_mode constant - MODBUS_MODE_MASTER /
 * MODBUS_MODE_SLAVE
 */

public abstract class ModbusProtocol extends Protocol {
	public static final int MODBUS_MODE_MASTER = 0;
	public static final int MODBUS_MODE_SLAVE = 1;

	public static final int MODBUS_TYPE_RTU = 0;
	public static final int MODBUS_TYPE_TCP = 1;

	public static final int MODBUS_BUS_NONE = -1;
	public static final int MODBUS_BUS_RS485 = 0;
	public static final int MODBUS_BUS_ETHERNET = 1;

	public static final int FUNCTION_READ_DISCRETE_REGISTERS = 2;
	public static final int FUNCTION_READ_HOLDING_REGISTERS = 3;
	public static final int FUNCTION_READ_INPUT_REGISTERS = 4;
	public static final int FUNCTION_PRESET_SINGLE_REGISTERS = 6;
	public static final int FUNCTION_PRESET_MULTIPLE_REGISTERS = 16;
	/**
	 * Upper bound on the register count of a read request; parse returns no response when a
	 * request asks for more.
	 */
	protected static final int MAX_INPUT_REGISTERS_READ = 125;

	final public static int REVERSE_NONE = 0;
	final public static int REVERSE_WORD = 1;
	final public static int REVERSE_BYTE = 2;

	protected int m_mode = MODBUS_MODE_MASTER;

	/**
	 * Constructor of Modbus protocol.
	 * 
	 * @param conn
	 *            Connection interface for protocol
	 * @param mode
	 *            MODBUS_MODE_MASTER / MODBUS_MODE_SLAVE
	 * @param type
	 *            MODBUS_TYPE_RTU / MODBUS_TYPE_TCP
	 */
	public ModbusProtocol(Connection conn, int mode, int type) {
		super(conn, type);
		m_mode = mode;
	}

	/**
	 * Returns mode of operation (MODBUS_MODE_MASTER / MODBUS_MODE_SLAVE)
	 * 
	 * @return mode of operation
	 */
	public int getMode() {
		return m_mode;
	}

	/**
	 * Sends data packet to connected device (and traces it)
	 * 
	 * @param data
	 *            Data packet to send
	 */
	public void send(byte[] data) {

		try {
			// Discards stale input first so a reply read after this send cannot start with bytes
			// left over from an earlier exchange.
			clearBuffer();
			m_connection.write(data);
			Logger.log("Sent " + data.length + "bytes to "
					+ m_connection.getPortName(), 0);
			Logger.log("Data: " + trace(data), 0);
		} catch (IOException e) {
			Logger.log("Send to " + m_connection.getPortName(),
					4);
			Logger.logException(e);
		}
	}

	/**
	 * Reads chunk of bytes from device (with timeout if data is not full).
	 * Read errors are logged and reading is retried.
	 * 
	 * @param chunkLength
	 *            expected length of chunk (or timeout)
	 * @param timeout
	 *            maximal time in ms to read whole chunk
	 * @return Read chunk (may be shorter on timeout, null if nothing arrived)
	 */
	protected byte[] readChunk(int chunkLength, long timeout) {
		byte[] readData = null;
		long recvStartTimeMs = SysTime.now();

		// Loops only when an IOException is thrown; every normal path returns, and a connection
		// that keeps failing is retried only until the timeout elapses.
		while (true) {
			try {
				boolean timedout = false;
				// Polls every 10 ms until enough bytes are buffered; the timeout is measured from
				// entry, so any retries after an exception share the same budget.
				while (m_connection.available() < chunkLength) {
					if ((SysTime.now() - recvStartTimeMs) > timeout) {
						timedout = true;
						break;
					}
					sleepMs(10);
				}
				if (timedout) {
					// On timeout, returns whatever partial data is buffered, or null when nothing
					// at all arrived.
					if (m_connection.available() > 0) {
						readData = new byte[m_connection.available()];
						m_connection.read(readData);
					}
					return readData;
				} else {
					// Reads everything available, which can be more than chunkLength when bytes of
					// the next packet are already buffered.
					readData = new byte[m_connection.available()];
					m_connection.read(readData);
					return readData;
				}
			} catch (IOException e) {
				Logger.log("Read from " + m_connection.getPortName(),
						4);
				Logger.logException(e);
				if ((SysTime.now() - recvStartTimeMs) > timeout)
					return null;
				sleepMs(10);
			}
		}
	}

	/**
	 * Reads whole packet of known length from device.
	 * 
	 * @param readData
	 *            Start of read data (usually header without data)
	 * @param timeout
	 *            maximal time in ms to read whole packet
	 * @return Read packet data (count specified by totalPktLen)
	 */
	protected byte[] readPacketData(byte[] readData, int timeout) {
		byte[] addBytes = null;

		// compute total expected length of packet
		int totalPktLen = computeRecvPacketLength(readData);
		// Already complete; this also covers unknown function codes, whose expected length is the
		// length of what was read.
		if (readData.length >= totalPktLen)
			return readData;

		addBytes = readChunk(totalPktLen - readData.length, timeout);
		// Returns null only when none of the missing bytes arrived; a short tail is still combined
		// and left for the CRC check to reject.
		if (addBytes == null)
			return null;
		return combine(readData, addBytes);
	}

	/**
	 * Erases the buffer of receiver. Throws away data waiting in buffer.
	 */
	protected void clearRecvBuffer() {

		try {
			int availData = m_connection.available();
			if (availData > 0) {
				byte[] readData = new byte[availData];
				m_connection.read(readData);
				Logger.log("Thrown away " + availData + " bytes.",
						2);
			}
		} catch (IOException e) {
			Logger.log("Read from " + m_connection.getPortName(),
					4);
			Logger.logException(e);
		}
	}

	/**
	 * Computes and inserts CRC checksum into packet. Length of packet cannot be
	 * less than 2 bytes.
	 * 
	 * @param data
	 *            Packet to insert CRC checksum into
	 * @return Packet with added CRC checksum
	 */
	public static byte[] addCrc(byte[] data) {
		byte[] crcres = null;
		crcres = crc(data);
		// Overwrites the last two bytes in place, so the caller must reserve two trailing bytes
		// for the CRC.
		data[data.length - 2] = crcres[0]; // LSB first
		data[data.length - 1] = crcres[1];
		return data;
	}

	/**
	 * Computes CRC checksum of packet. Length of packet cannot be less than 2
	 * bytes.
	 * 
	 * @param data
	 *            Packet to compute CRC checksum from
	 * @return CRC checksum (2 bytes)
	 */
	protected static byte[] crc(byte[] data) {
		int crc = 0xffff;
		int i, j, xorFlag;
		byte[] res = new byte[2];
		// The last two bytes are skipped because they hold the CRC, so a packet with its CRC
		// attached can be passed in unchanged.
		for (i = 0; i < data.length - 2; i++) {
			crc ^= 0xFF & data[i];
			for (j = 0; j < 8; j++) {
				xorFlag = crc;
				// The mask clears the top bit after the shift; crc never exceeds 0xFFFF, so the
				// shift already brings in a zero there.
				crc = crc >> 1;
				crc &= 0x7fff;
				xorFlag &= 1;
				if (xorFlag == 1) {
					crc = crc ^ 0xA001;
				}
			}
		}
		// Low byte comes first, matching the order used by addCrc and crcCheck.
		res[0] = (byte) (crc & 0xFF);
		res[1] = (byte) ((crc >> 8) & 0xFF);
		return res;
	}

	/**
	 * Computes CRC checksum of packet and compares it with checksum already
	 * located in packet. Length of packet cannot be less than 3 bytes.
	 * 
	 * @param data
	 *            Packet to compute and compare CRC checksum from
	 * @return Result of comparison (true/false)
	 */
	protected boolean crcCheck(byte[] data) {
		if (data == null || data.length < 3)
			return false;
		byte crclo = data[data.length - 2];
		byte crchi = data[data.length - 1];
		byte[] computedCrc = crc(data);
		// Compares signed bytes with signed bytes, so no masking is needed.
		return (crclo == computedCrc[0])
				&& (crchi == computedCrc[1]) ? true : false;
	}

	/**
	 * Converts Modbus data to a text string.
	 * 
	 * @param data
	 *            data to convert
	 * @param start
	 *            begin from odd address - one odd char at begin
	 * @return result string - if null characters at the end, return earlier
	 */
	public String regsToString(int[] data, int start) {
		Character c1, c2;
		String resStr = new String();
		// With an odd start, the low byte of the last word lies past the requested range and is
		// dropped.
		boolean oddStart = (start % 2) == 1 ? true : false;
		for (int i = 0; i < data.length; i++) {
			c1 = (char) ((data[i] >> 8) & 0xFF);
			c2 = (char) (data[i] & 0xFF);
			if (c1 == 0)
				return resStr; // null character ends the string
			resStr += c1;
			if ((oddStart && (i == (data.length - 1))) || (c2 == 0))
				return resStr;
			resStr += c2;

		}
		return resStr;
	}

	/**
	 * Converts Modbus data to an array of word (2 bytes) integers.
	 * 
	 * @param data
	 *            data to convert
	 * @return result array
	 */
	public static int[] toIntArray(byte[] data) {
		int[] res;
		// Rounds the word count up; for 5 bytes this gives 3 words, and the last word is the odd
		// byte shifted high with a zero low byte.
		res = new int[(data.length / 2 + (data.length % 2 > 0 ? 1 : 0))];
		for (int i = 0; i < data.length / 2; i++) {
			res[i] = ((int) data[i * 2] & 0xFF) << 8 | ((int) data[i * 2 + 1] & 0xFF);
		}
		if ((data.length % 2) > 0)
			res[res.length - 1] = ((int) data[data.length - 1] & 0xFF) << 8;
		return res;
	}

	/**
	 * Converts array of word (2 bytes) integers to an array of bytes
	 * 
	 * @param data
	 *            Array to convert
	 * @param length
	 *            Length of result array
	 * @return result array
	 */
	public static byte[] toByteArray(int[] data, int length) {
		byte[] res = new byte[length];
		// For an odd length, the last byte is taken from the high half of word length/2; data must
		// therefore hold at least (length + 1) / 2 words.
		for (int i = 0; i < length / 2; i++) {
			res[i * 2] = (byte) (data[i] >> 8 & 0xFF);
			res[i * 2 + 1] = (byte) (data[i] & 0xFF);
		}
		if ((length % 2) > 0)
			res[res.length - 1] = (byte) (data[length / 2] >> 8 & 0xFF);
		return res;
	}

	/**
	 * Prepares hexadecimal string from single byte
	 * 
	 * @param num
	 *            Input byte
	 * @return String in format "0xXX"
	 */
	public static String toHex(byte num) {
		String hex = Integer.toHexString(num & 0xff).toUpperCase();

		if (hex.length() == 1)
			hex = "0" + hex;
		return "0x" + hex;
	}

	/**
	 * Prepares hexadecimal string from 2 bytes
	 * 
	 * @param num
	 *            Input integer
	 * @return String in format "0xXX 0xXX"
	 */
	public static String toDualHex(int num) {
		return toHex((byte) ((num >> 8) & 0xff)) + " "
				+ toHex((byte) (num & 0xff));
	}

	/**
	 * Prepares hexadecimal dump of data packet (used to trace data).
	 * 
	 * @param data
	 *            Input array of bytes
	 * @return Resulting string
	 */
	public static String trace(byte[] data) {
		StringBuffer pom = new StringBuffer();
		for (int i = 0; i < data.length; i++)
			pom.append(Integer.toHexString(data[i] & 0xFF) + " ");
		return pom.toString();
	}

	/**
	 * Converts array of word (2 bytes) integers to a long value. Words are
	 * combined according to the requested ordering.
	 * 
	 * @param registers
	 *            Source array
	 * @param reverseWords
	 *            REVERSE_NONE / REVERSE_WORD / REVERSE_BYTE
	 * @return Resulting value
	 */
	public static long toLong(int[] registers, int reverseWords) {
		long res = 0;
		if (reverseWords == REVERSE_NONE) {
			// REVERSE_NONE treats the first word as most significant: {0x0001, 0x0002} gives
			// 0x00010002.
			for (int i = 0; i < registers.length; i++)
				res += (long) registers[registers.length - 1 - i] << (16 * i);
		} else if (reverseWords == REVERSE_WORD) {
			// REVERSE_WORD treats the first word as least significant: {0x0001, 0x0002} gives
			// 0x00020001.
			for (int i = 0; i < registers.length; i++)
				res += (long) registers[i] << (16 * i);
		} else if (reverseWords == REVERSE_BYTE) {
			// REVERSE_BYTE keeps the word order of REVERSE_NONE but swaps the two bytes of each
			// word: {0x1234} gives 0x3412.
			for (int i = 0; i < registers.length; i++)
				res += (long) (((registers[registers.length - 1 - i] & 0xFF) << 8) | ((registers[registers.length
						- 1 - i] >> 8) & 0xFF)) << (16 * i);
		}
		return res;
	}

	/**
	 * Converts array of word (2 bytes) integers in sign-magnitude coding to a
	 * signed value. Bit 31 is the sign bit.
	 * 
	 * @param registers
	 *            Source array, first word is the most significant
	 * 
	 * @return Resulting signed value
	 */
	public static long numericCodingToSignedInt(int[] registers) {
		long res = 0;
		for (int i = 0; i < registers.length; i++)
			res += (long) registers[registers.length - 1 - i] << (16 * i);

		// The int literal 0x80000000 sign-extends to a long with bits 31 to 63 set, so this test
		// also succeeds on any bit above 31.
		if ((res & 0x80000000) > 0)
			res = -(res & 0x7FFFFFFF);

		return res;
	}
	
	/**
	 * Converts 16 bit sign-magnitude value to int. Bit 15 is the sign bit.
	 * 
	 * @param value
	 *            Source 16 bit value
	 * 
	 * @return Resulting signed value
	 */
	public static int numericCodingToSignedInt(int value) {
		// Sign-magnitude: 0x8005 gives -5, and 0x8000 gives 0.
		if ((value & 0x8000) > 0)
			value = -(value & 0x7FFF);
		return value;
	}

	/**
	 * Converts array of word (2 bytes) integers to a float by interpreting the
	 * combined 32 bits as IEEE 754 value.
	 * 
	 * @param registers
	 *            Source array
	 * @param reverseWords
	 *            REVERSE_NONE / REVERSE_WORD / REVERSE_BYTE
	 * @return Resulting float value (32-bit)
	 */
	public static float toFloat(int[] registers, int reverseWords) {
		// Only the low 32 bits of the combined value are kept, so only two words contribute.
		return Float.intBitsToFloat((int) toLong(registers, reverseWords));
	}

	/**
	 * Converts array of BCD coded word (2 bytes) integers to long value. Order
	 * of words and bytes is given by reverseWords.
	 * 
	 * @param registers
	 *            Source array of BCD coded words
	 * @param reverseWords
	 *            REVERSE_NONE / REVERSE_WORD / REVERSE_BYTE
	 * @return Resulting value
	 */
	public static long fromBCD(int[] registers, int reverseWords) {
		StringBuilder builder = new StringBuilder();

		if (reverseWords == REVERSE_NONE) {// words and bytes in given order
			for (int i = 0; i < registers.length; i++) {
				byte highByte = (byte) ((registers[i] >> 8) & 0xFF);
				byte lowByte = (byte) (registers[i] & 0xFF);

				builder.append(bcdToString(highByte));
				builder.append(bcdToString(lowByte));
			}

		} else if (reverseWords == REVERSE_WORD) {// reverse position of 16 bit
													// words
			for (int i = 0; i < registers.length; i++) {
				byte highByte = (byte) ((registers[registers.length - 1 - i] >> 8) & 0xFF);
				byte lowByte = (byte) (registers[registers.length - 1 - i] & 0xFF);

				builder.append(bcdToString(highByte));
				builder.append(bcdToString(lowByte));
			}
		} else if (reverseWords == REVERSE_BYTE) {// reverse position of words
													// and of bytes in 16 bits
			for (int i = 0; i < registers.length; i++) {
				byte highByte = (byte) ((registers[registers.length - 1 - i] >> 8) & 0xFF);
				byte lowByte = (byte) (registers[registers.length - 1 - i] & 0xFF);

				builder.append(bcdToString(lowByte));
				builder.append(bcdToString(highByte));
			}
		}

		// Each nibble is written as a decimal digit; the words 0x1234 and 0x5678 give 12345678. An
		// empty array gives an empty string, which Long.parseLong rejects with an exception.
		return Long.parseLong(builder.toString());
	}

	private static String bcdToString(byte word) {
		StringBuilder builder = new StringBuilder();

		byte firstPart = (byte) (word & 0xF0);
		// Masking after the shift removes sign-extension bits when the high nibble is 8 or more.
		byte firstBcd = (byte) ((byte) (firstPart >>> 4) & 0xF);
		byte secondBcd = (byte) (word & 0x0F);

		builder.append(firstBcd);
		builder.append(secondBcd);
		return builder.toString();
	}

	/**
	 * Converts 2 bytes to integer with high byte first.
	 * 
	 * @param high
	 *            High byte
	 * @param low
	 *            Low byte
	 * @return Resulting integer
	 */
	public static int toInt(byte high, byte low) {
		return ((high & 0xff) << 8) | (low & 0xff);
	}

	/**
	 * Converts integer from range [0-65535] to signed value from range
	 * [-32768,32767].
	 * 
	 * @param sInt
	 *            Input integer in range [0-65535]
	 * @return Resulting signed value
	 */
	public static int twosToSignedInt(int sInt) {
		// Two's complement: 0xFFFF gives -1, and 0x8000 gives -32768.
		if ((sInt & 0x8000) > 0) {
			sInt--;
			sInt = sInt ^ 0xffff;
			sInt = -sInt;
		}
		return sInt;
	}

	/**
	 * Returns value of selected bit in integer number
	 * 
	 * @param value
	 *            Input 8/16/32-bit number
	 * @param bitPos
	 *            Position of bit to read
	 * @return Required bit value (0/1)
	 */
	protected int getBit(int value, int bitPos) {
		return (value >> bitPos) & 1;
	}

	/**
	 * Returns minimal size of data packet (used to determine if packet is full
	 * or needs to be filled)
	 */
	abstract protected int getRecvPacketMinSize();

	/**
	 * This function determines expected length of packet received from device
	 * (from data, which were already read)
	 * 
	 * @param initData
	 *            started part of packet
	 * @return length of whole packet
	 */
	abstract protected int computeRecvPacketLength(byte[] initData);
}
