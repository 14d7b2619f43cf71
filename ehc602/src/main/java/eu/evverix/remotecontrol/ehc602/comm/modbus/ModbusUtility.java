package eu.evverix.remotecontrol.ehc602.comm.modbus;

public class ModbusUtility {
	public static final int REVERSE_NONE = 0;
	public static final int REVERSE_WORD = 1;
	public static final int REVERSE_BYTE = 2;

	public static final int FUNCTION_READ_HOLDING_REGISTERS = 3;
	public static final int FUNCTION_READ_INPUT_REGISTERS = 4;
	public static final int FUNCTION_PRESET_SINGLE_REGISTERS = 6;
	public static final int FUNCTION_PRESET_MULTIPLE_REGISTERS = 16;

	public static final int CODING_NONE = 0;
	public static final int CODING_32_BIT_INTEGER = 1;
	public static final int CODING_32_BIT_INTEGER_RW = 2;
	public static final int CODING_32_BIT_INTEGER_RB = 3;
	public static final int CODING_64_BIT_INTEGER = 4;
	public static final int CODING_IEEE754 = 5;
	public static final int CODING_IEEE754_RW = 6;
	public static final int CODING_IEEE754_RB = 7;

	public static final Integer[] READ_FUNCTION_CODES = {
		FUNCTION_READ_HOLDING_REGISTERS,
		FUNCTION_READ_INPUT_REGISTERS };

	public static final Integer[] PRESET_FUNCTION_CODES = {
		FUNCTION_PRESET_MULTIPLE_REGISTERS,
		FUNCTION_PRESET_SINGLE_REGISTERS };

	/**
	 * Registers per coding, indexed by the CODING_* constants, so the order must match them.
	 */
	public static final int CODING_SIZE[] = {
		1,
		2,
		2,
		2,
		4,
		2,
		2,
		2
		};

	public static byte[] creaComandoLettura(int function, int start, int n) {
		return creaComandoLettura(1, function, start, n);
	}

	/**
	* Creates the read command string creaComandoLettura(...)
	*
	* \par EXAMPLES:<br>
	*		creaComandoLettura(254,4,2,4)<br>
	*		return: 	byte[] che contiene i byte: [fe,04,00,02,00,04,crc lo,crc hi]<br>
	*				  read at address 254 with read function 04<br>
	*				  start from register 2, 4 registers<br>
	*       <br>
	*/
	public static byte[] creaComandoLettura(int slave, int function, int start, int n) {
		// Stays null for any function other than 3 or 4.
		byte[] comando = null;
		if (function == FUNCTION_READ_HOLDING_REGISTERS || function == FUNCTION_READ_INPUT_REGISTERS) {
			comando=new byte[8];
			comando[0]=(byte)slave;				// slave address
			comando[1]=(byte)function;			// modbus function
			comando[2]= (byte)((start>>8)&0xFF);	// absolute start address hi
			comando[3]= (byte)(start&0xFF);		// absolute start address lo
			comando[4]= (byte)((n>>8)&0xFF);		// number of points hi
			comando[5]= (byte)(n&0xFF);			// number of points lo
			parita(comando);
		}
		return comando;
	}


	public static byte[] creaComandoScrittura(int register, int value) {
		int[] values = new int[1];
		values[0] = value;

		return creaComandoScrittura(1, ModbusUtility.FUNCTION_PRESET_SINGLE_REGISTERS, register, values);
	}

	public static byte[] creaComandoScrittura(int function, int register, int[] values) {
		return creaComandoScrittura(1, function, register, values);
	}

	/**
	 * Creates the write command string creaComandoScrittura(...)
	 *
	 * \par EXAMPLES:<br>
	 *		int[] registri = {1000};<br>
	 *		creaComandoScrittura(254,6,999,registri)<br>
	 *		write at address 254 with write function 06<br>
	 *		start at register 999 (0x03E7)<br>
	 *		return: <br>
	 *		comando: byte[] che contiene i byte: [fe,06,03,e7,03,e8,crc lo,crc hi]<br>
	 *					fe		addr: 	254<br>
	 *					06		cod: 	6<br>
	 *					03e7	start: 	999<br>
	 *					03e8	value:	1000<br><br>
	 *
	 *		oppure:<br>
	 *					int[] registri = {10000,20000};<br>
	 *					creaComandoScrittura(254,16,12999,registri)<br>
	 *					return: byte[] che contiene i byte: [fe,10,32,c7,00,02,04,27,10,4e,20,crc lo,crc hi]<br>
	 *					fe		addr:		254<br>
	 *					10		fun:		16<br>
	 *					32c7	add:		12999<br>
	 *					0002	no reg: 		2<br>
	 *					04		no byte:	4<br>
	 *					2710	value 1:	10000<br>
	 *					4e20	value 2:	20000<br><br>
	 *
	 * Supporta solo i comandi 6 e 16
	 *
	 */
	public static byte[] creaComandoScrittura(int slave, int function, int register, int[] values) {
		// Stays null for any function other than 6 or 16.
		byte[] comando = null;

		// preset multiple registers
		if (function == FUNCTION_PRESET_MULTIPLE_REGISTERS) {

			// The frame is 7 header bytes, 2 bytes per register and 2 CRC bytes. For example, two
			// values give 13 bytes.
			comando = new byte[7 + 2 * values.length + 2];
			comando[0] = (byte)slave;							// slave address
			comando[1] = (byte)function;						// modbus function
			comando[2] = (byte)((register >> 8) & 0xFF);			// absolute start address hi
			comando[3] = (byte)(register & 0xFF);					// absolute start address lo
			comando[4] = (byte)((values.length >> 8) & 0xFF);		// number of points hi
			comando[5] = (byte)(values.length & 0xFF);			// number of points lo
			// The byte count is masked to 8 bits.
			comando[6] = (byte)((2 * values.length) & 0xFF);		// number of bytes to send

			for (int i = 0; i < values.length; i++) {
				comando[7 + 2 * i]     = (byte) ((values[i] >> 8) & 0xFF);
				comando[7 + 2 * i + 1] = (byte) (values[i] & 0xFF);
			}

			// aggiunge il CRC
			parita(comando);
		}

		// preset single register
		else if (function == FUNCTION_PRESET_SINGLE_REGISTERS) {

			comando = new byte[8];
			comando[0] = (byte)slave;						// slave address
			comando[1] = (byte)function;					// modbus function
			comando[2] = (byte)((register >> 8) & 0xFF);	// absolute start address hi
			comando[3] = (byte)(register & 0xFF);			// absolute start address lo
			// Only values[0] is sent, so the array must not be empty.
			comando[4] = (byte)((values[0] >> 8) & 0xFF);	// value hi
			comando[5] = (byte)(values[0] & 0xFF);			// value lo

			// aggiunge il CRC
			parita(comando);
		}

		return comando;
	}


	public static byte[] creaComandoCambioIndirizzoElectrex(int indirizzo, int serialNumber) {
		byte[] comando = new byte[9];
		// Address 0 is the Modbus broadcast address. The target device is selected by its 32-bit
		// serial number, sent big-endian. The frame is 7 data bytes plus 2 CRC bytes.
		comando[0] = (byte)0x00;
		comando[1] = (byte)0x42;
		comando[2] = (byte)((serialNumber >> 24) & 0xFF);		// serial number hi
		comando[3] = (byte)((serialNumber >> 16) & 0xFF);		// serial number
		comando[4] = (byte)((serialNumber >> 8) & 0xFF);		// serial number
		comando[5] = (byte)((serialNumber >> 0) & 0xFF);		// serial number lo
		comando[6] = (byte)(indirizzo & 0xFF);					// new slave address lo
		parita(comando);
		return comando;
	}


	public static int[] parse(byte[] risposta) {
		return parse(risposta, false);
	}

	/**
	 * Parse a read answer parse(...)
	 *
	 */
	public static int[] parse(byte[] risposta, boolean withCrc) {
		// Returns null for a null frame, one shorter than 5 bytes, or one whose CRC does not
		// match.
		if (risposta != null && risposta.length >= 5 && crcCheck(risposta)) {
			int numRegistri = 0;
			if (withCrc) {
				// Here the count comes from the frame length, minus the 3 header bytes and 2 CRC
				// bytes. For example, a 13-byte frame gives 4 registers. Otherwise the byte-count
				// field is used, so 8 gives 4.
				numRegistri = (risposta.length - 5) / 2;
			} else {
				numRegistri = (risposta[2] & 0xff) / 2;
			}
			int[] registri = new int[numRegistri];

			for (int i = 0, j = 3; i < registri.length; i++) {
				registri[i] = ((risposta[j] & 0xFF) << 8) | (risposta[j+1] & 0xFF);
				j += 2;
			}
			return registri;
		}

		return null;
		}

	public static byte[] creaRispostaLetturaModbusTcp(byte[] richiestaTcp, int[] registri) {
		byte transactionIdentifierHi = richiestaTcp[0];
		byte transactionIdentifierLo = richiestaTcp[1];
		byte protocolIdentifierHi = richiestaTcp[2];
		byte protocolIdentifierLo = richiestaTcp[3];
		// The request's own length field (bytes 4-5) is ignored; the response length is recomputed
		// from registri.
		byte unitId = richiestaTcp[6];
		byte function = richiestaTcp[7];
		// The MBAP length counts unit id, function and byte count plus the data. For example, 2
		// registers give 7, and the whole response is then 13 bytes.
		int length = registri.length * 2 + 3;

		byte[] risposta = new byte[6 + length];

		risposta[0] = transactionIdentifierHi;
		risposta[1] = transactionIdentifierLo;
		risposta[2] = protocolIdentifierHi;
		risposta[3] = protocolIdentifierLo;
		risposta[4] = (byte) ((length >> 8) & 0xFF);
		risposta[5] = (byte) (length & 0xFF);
		risposta[6] = unitId;
		risposta[7] = function;

		risposta[8] = (byte) ((registri.length * 2) & 0xFF);

		for (int i = 0; i < registri.length; i++) {
			risposta[9 + 2 * i]     = (byte) ((registri[i] >> 8) & 0xFF);
			risposta[9 + 2 * i + 1] = (byte) (registri[i] & 0xFF);
		}
		return risposta;
	}


	/**
	 * Computes the Modbus CRC16 and stores it in the last two bytes parita(...)
	 *
	 */
	private static byte[] parita(byte[] comando) {
		int i;
		int j;
		int carry;
		int crc;

		// The 0xFFFF seed and the reflected polynomial 0xA001 give the standard Modbus RTU CRC16.
		// It is stored low byte first in the last two bytes.
		crc = 0xffff;
		// Only the bytes before the last two are hashed, so callers must allocate two extra bytes
		// for the CRC before calling this.
		for (i = 0; i < comando.length - 2; i++) {
			crc = crc ^ (comando[i] & 0xFF);
			for (j=0; j<8; j++ ) {
				carry = crc & 0x0001;
				crc = crc >> 1;
				if (carry == 0x0001) {
					crc = crc ^ 0xa001;
				}
			}
		}

		// aggiunge il CRC
		comando[comando.length - 2] = (byte)(crc&0xFF);
		comando[comando.length - 1] = (byte)((crc>>8)&0xFF);
		return comando;
	}


	public static boolean crcCheck(byte[] data) {

		if (data == null || data.length < 3) {
			return false;
		}

		int indexHiCrc = data.length - 2;
		int indexLoCrc = data.length - 1;

		byte hiCrc = data[indexHiCrc];
		byte loCrc = data[indexLoCrc];

		// compute crc for command data
		byte[] temp = new byte[data.length];
		// The last two bytes of temp stay zero, so parita() writes the computed CRC there and data
		// itself is left untouched.
		for (int i = 0; i < indexHiCrc; i++) {
			temp[i] = (byte) (data[i] & 0xff);
		}

		temp = parita(temp);


		// The received trailer is compared byte by byte with the computed one; the hi/lo names
		// refer only to positions.
		return (hiCrc == temp[indexHiCrc] && loCrc == temp[indexLoCrc]);

	}

	public static boolean isException(byte[] data) {
		// Frames shorter than 5 bytes are treated as exceptions. A set high bit in the function
		// code marks a Modbus exception reply.
		if (data.length < 5) {
			return true;
		} else if ((data[1] & 0x80) != 0) {
			return true;
		}
		return false;
	}

	public static String getPrintableException(byte[] data) {
		String s = "";
		// Clearing the exception flag bit leaves the exception code.
		int cod = data[1] & 0x7f;
		s += "Exception code: " + cod + " - 0x" + Integer.toHexString(cod).toUpperCase() + "\n";
		switch (cod) {
			case 1:
				s += "Illegal function";
				break;
			case 2:
				s += "Illegal data address";
				break;
			case 3:
				s += "Illegal data value";
				break;
			case 4:
				s += "Slave device failure";
				break;
			case 5:
				s += "Acknowledge";
				break;
			case 6:
				s += "Slave device busy";
				break;
			case 7:
				s += "Negative acknowledge";
				break;
			case 8:
				s += "Memory parity error";
				break;
			case 9:
				s += "Illegal function";
				break;
			case 10:
				s += "Gateway path unavailable";
				break;
			case 11:
				s += "Gateway target device failed to respond";
				break;
		}
		return s;
	}

    public static String getPrintableData(byte[] data, int start) {
        int[] values = ModbusUtility.parse(data);
        return getPrintableData(values, start);
    }


    public static String getPrintableData(int[] values, int start) {
		if (values == null) {
			return "Formato risposta non valido\n";
		}
	    String s = "";

	    for (int i = 0; i<values.length; i++) {
	        s += toDec(start) + " ";
	        s += toHex(start) + " ->  ";
	        s += toDec(values[i]) + "  ";
	        s += twosComplement(values[i]) + "  ";
	        s += toHex(values[i]) + "  ";
	        // Printable ASCII values are also shown as a character.
	        if (values[i] >= 32 && values[i] <= 126) {
		        s += (char)values[i] + "  ";
	        }
	        s += "\n";
	        start++;
	    }
	    return s;
	}

    public static String[][] getTableData(byte[] data, int start) {
        int[] values = ModbusUtility.parse(data);
        return getTableData(values, start);
    }

    public static String[][] getTableData(int[] values, int start) {
		if (values == null) {
			return null;
		}
	    String[][] s = new String[values.length][3];

	    for (int i = 0; i<values.length; i++) {
	        s[i][0] = toDec(values[i]).trim();		// valori decimali senza segno
	        s[i][1] = twosComplement(values[i]).trim();	// valori decimali con segno
	        s[i][2] = toHex(values[i]).trim();		// valori esadecimali
	        start++;
	    }
	    return s;
	}


	public static byte[] removeInitialWrongBytes(byte[] comando, byte[] rx) {
		if (rx == null) {
			return null;
		}
		// If the first byte already matches the expected slave address, rx is returned as is.
		// Otherwise leading bytes are dropped up to the first match, and rx is returned unchanged
		// if nothing matches.
		if (comando[0] == rx[0]) {
			return rx;
		} else {
			int index = 0;
			for (int i = 0; i < rx.length; i++) {
				if (rx[i] == comando[0]) {
					break;
				}
				index++;
			}
			if (index < rx.length) {
				byte[] temp = new byte[rx.length - index];
				for (int i = 0; i < temp.length; i++) {
					temp[i] = rx[i + index];
				}
				return temp;
			}
		}
		return rx;
	}

	/**
	 * Formats a command as space-separated hex bytes toPrintableCommand(...)
	 *
	 */
	public static String toPrintableCommand(byte[] comando) {
		String s = "";
		for (int i = 0; i < comando.length; i++) {
			s += toHex(comando[i]) + " ";
		}
		return s;
	}


	public static String twosComplement(int n) {
		// When bit 15 is set, 0x10000 is subtracted in two steps, so 0xFFFF becomes -1. The result
		// is left-padded to width 5.
		if ((n & 0x8000) != 0) {
			n = n - 0xffff;
			n--;
		}
		String s = Integer.toString(n);
		for (int i=s.length(); i<5; i++) {
			s = " " + s;
		}
		return s;
	}

	public static int twosToSignedInt (int n) {
		// Gives the same signed value by inverting; for example, 0x8000 becomes -32768.
		if ((n & 0x8000) > 0) {
			n = n - 1;
			int j = n ^ 0xFFFF;
			n = -j;
		}
		return n;
	}


    /**
     * Converts an integer to a decimal string toDec(...)
     *
     */
    public static String toDec(int v) {
        // Masking to 16 bits makes negative ints print as unsigned register values.
        String s = Integer.toString(v & 0xFFFF);
		for (int i=s.length(); i<5; i++) {
			s = " " + s;
		}
        return s;
    }

    /**
     * Converts an integer to a formatted string toHex(...)
     *
     */
    public static String toHex(int v) {
        String s = Integer.toHexString(v & 0xFFFF).toUpperCase();
		for (int i=s.length(); i<4; i++) {
			s = "0" + s;
		}

        return "0x" + s;
    }

    /**
     * Converts a byte to a formatted string toHex(...)
     *
     */
    public static String toHex(byte b) {
    	String s = Integer.toHexString(b & 0xFF).toUpperCase();
		if (s.length() == 1)
		 	s = "0" + s;

    	return "0x" + s;
    }

    public static String toDualHex(int n) {
    	byte b1 = (byte) (n >> 8 & 0xff);
    	byte b2 = (byte) (n & 0xff);

    	return toHex(b1) + " " + toHex(b2);
    }

	/**
	 * Decode the register data received using the selected coding
	 * decode(...)
	 *
	 */
    public static String decode(int type, int[] registers) {
		String data = "";

		// The register count must equal CODING_SIZE[type]. A type outside 0..7 throws
		// ArrayIndexOutOfBoundsException.
		if (registers.length != CODING_SIZE[type]) {
			return "ERROR";
		}

		switch (type) {
		case CODING_NONE:
			return registers[0] + "";

		case CODING_32_BIT_INTEGER:
			return toLong(registers, 0) + "";

        case CODING_32_BIT_INTEGER_RW:			// little endian 32 bit integer
			return toLong(registers, 1) + "";

        case CODING_32_BIT_INTEGER_RB:			// middle endian 32 bit integer
			return toLong(registers, 2) + "";

		case CODING_64_BIT_INTEGER:
			return toLong(registers, 0) + "";

		case CODING_IEEE754:
			return toFloat(registers, 0) + "";

		case CODING_IEEE754_RW:					// little endian single precision real
			return toFloat(registers, 1) + "";

		case CODING_IEEE754_RB:					// middle endian single precision real
			return toFloat(registers, 2) + "";
		}
		return data;
    }
    /**
     * Converts an array of integers from registers to a float toFloat(...)
     *
     */
	public static float toFloat(int[] registers, int order) {
		long l = toLong(registers, order);
	    // The low 32 bits are reinterpreted as IEEE 754 float bits.
	    return Float.intBitsToFloat((int)l);
	}

    public static int toInt(byte hi, byte lo) {
        return ((hi & 0xFF)<<8) | (lo & 0xFF);
    }

	// order 0: first register is the most significant word,
	// order 1: first register is the least significant word,
	// order 2: like order 0 with the bytes of each register swapped
	public static long toLong(int[] registers, int order) {
		long l = 0;
		if (order == 0) {
			for (int i = 0; i < registers.length; i++) {
				l += (long) registers[registers.length - 1 - i] << (16 * i);
			}
		} else if (order == 1) {
			for (int i = 0; i < registers.length; i++) {
				l += (long) registers[i] << (16 * i);
			}
		} else if (order == 2) {
			for (int i = 0; i < registers.length; i++) {
				// For example, order 0 turns {0x1234,0x5678} into 0x12345678, and order 2 turns
				// {0x3412,0x7856} into the same value.
				int k = (registers[registers.length - 1 - i] & 0xff) << 8 | registers[registers.length - 1 - i] >> 8 & 0xFF;
				l += (long) k << (16 * i);
			}
		}
		return l;
	}

	public static double toFrequency(int n) {
		double f = 0;
		// The high byte adds whole steps of 1000 and the low byte steps of 5 to 868000, then the
		// total is divided by 1000. For example, 0x0A14 gives (868000+10000+100)/1000 = 878.1.
		int n1 = (n & (0xff << 8)) >> 8;
		int n2 = (n & 0xff);
		f = (868000 + (1000 * n1) + (5 * n2)) / 1000.0;
		return f;
	}

	public static int booleanArrayToInt(boolean[] bits) {
		int intVal = 0;
		// bits[i] sets bit i of the result; only the first 16 entries are used.
		for(int i=0; i<Math.min(bits.length, 16); i++) {
			if (bits[i]) {
				intVal |= 1 << i;
			}
		}
	  return intVal;
	}

	public static int[] byteArrayToIntArray(byte[] data) {
		int l = data.length / 2;
		if (data.length % 2 > 0) {
			l++;
		}
		int[] rx = new int[l];
		for (int i = 0; i < data.length / 2; i++) {
			rx[i] = ((data[2 * i] & 0xff) << 8) | (data[2 * i + 1] & 0xff);
		}
		if (data.length % 2 > 0) {
			// An odd trailing byte becomes the high part of the last register.
			rx[rx.length-1] = data[data.length - 1] << 8;
		}
		return rx;
	}

	public static byte[] intArrayToByteArray(int[] data, int realLength) {
		byte[] buf = new byte[realLength];
		// Writes realLength bytes, big-endian per register, so data needs at least
		// (realLength+1)/2 entries. For an odd length the last byte is the high byte of the final
		// entry.
		for (int i = 0; i < realLength / 2; i++) {
			buf[2 * i] = (byte)((data[i] >> 8) & 0xFF);
			buf[2 * i + 1] = (byte)(data[i] & 0xFF);
		}
		if (realLength % 2 > 0) {
			buf[buf.length-1] = (byte)((data[realLength/2] >> 8) & 0xFF);
		}
		return buf;
	}

	public static void print(byte[] command) {
		for (int i = 0; i < command.length; i++) {
			// Starts a new line every 20 bytes.
			if (i % 20 == 0)
				System.out.println();

	    	String s = Integer.toHexString(command[i] & 0xFF).toUpperCase();
    		if (s.length() == 1) {
    			s = "0" + s;
    		}
			System.out.print("0x" + s + " ");

		}
		System.out.println();
		System.out.println();
	}

	public static String modbusToString(int registers[], int startIndex) {

		String s = new String();
		// With an odd startIndex only the high byte of the last register is used. Reading also
		// stops at the first zero byte.
		boolean oddIndex = startIndex % 2 == 1;		// true se start è dispari

		for (int i = 0; i < registers.length; i++) {
			char c1 = (char) (registers[i] >> 8 & 0xFF);
			char c2 = (char) (registers[i] & 0xFF);

			if (c1 == 0) {
				break;
			}

			s += c1;
			if (oddIndex && i == registers.length - 1) {
				break;
			}

			if (c2 == 0) {
				break;
			}

			s += c2;
		}

		return s;
	}

	public static int ieee754ToInt(float f, int part) {
		int hs = 0;
		// An even part returns the high 16 bits of the float, an odd part the low 16 bits.
		if (part % 2 == 0) {
			hs = (Float.floatToIntBits(f) >> 16) & 0xFFFF;
		} else {
			hs = Float.floatToIntBits(f) & 0xFFFF;
		}
		return hs;
	}

	// reg1 = hi; reg2 = lo
	public static float intToIeee754(int reg1, int reg2) {
		// reg1 fills the upper 16 bits.
		return Float.intBitsToFloat((reg1 << 16) | reg2);
	}


}
