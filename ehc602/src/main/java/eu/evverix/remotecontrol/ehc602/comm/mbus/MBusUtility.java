package eu.evverix.remotecontrol.ehc602.comm.mbus;

/**
 * Static helpers for decoding M-Bus frame fields: checksum, manufacturer code, DIF/VIF bit fields
 * and the integer, BCD and real data encodings.
 */
public class MBusUtility {
	// ** codifica del campo dati **
	/** numero di bytes non conosciuto */
	public static final int UNKNOWN_DATA_CODING = -1;
	/** numero di bytes variabile */
	public static final int VARIABLE_LENGTH_DATA_CODING = -2;
	
	// ** field mapping **
	/** field values FunctionType   */
	public static final int FUNCTION_ISTANTANEOUS_VALUE = 0;
    public static final int FUNCTION_MAXIMUM_VALUE = 1;
    public static final int FUNCTION_MINIMUM_VALUE = 2;
    public static final int FUNCTION_ERROR_VALUE = 3;
    
    // ** measure type mapping **
    public static final int MEASURE_NONE = -1;
    public static final int MEASURE_ENERGY_W = 0;
    public static final int MEASURE_ENERGY_J = 1;
    public static final int MEASURE_VOLUME = 2;
    public static final int MEASURE_MASS = 3;
    public static final int MEASURE_POWER_W = 4;
    public static final int MEASURE_POWER_J = 5;
    public static final int MEASURE_VOLUME_FLOW = 6;
    public static final int MEASURE_MASS_FLOW = 7;
    public static final int MEASURE_FLOW_TEMPERATURE = 8;
    public static final int MEASURE_RETURN_TEMPERATURE = 9;
    public static final int MEASURE_TEMPERATURE_DIFF = 10;
    public static final int MEASURE_PRESSURE = 11;
    public static final int MEASURE_FABRICATION_NUM = 12;
    public static final int MEASURE_EXTERNAL_TEMPERATURE = 13;
    public static final int MEASURE_DIMENSIONLESS = 14;
    
    // ** bitmasks costants **
    private static final int MASK_BITS_4_7 = 0x78;
    private static final int MASK_BITS_3_7 = 0x7c;
    private static final int MASK_BITS_2_7 = 0x7e;
    private static final int MASK_BITS_1_7 = 0x7f;
    private static final int MASK_BITS_1_3 = 0x7;
    private static final int MASK_BITS_1_2 = 0x3;
    private static final int MASK_BITS_1 = 0x1;
    
    private static final int VIF_ENERGY_W			=	0x00;
    private static final int VIF_ENERGY_J			=	0x08;
    private static final int VIF_VOLUME				=	0x10;
    private static final int VIF_MASS				=	0x18;
    private static final int VIF_POWER_W			=	0x28;
    private static final int VIF_POWER_J			=	0x30;
    private static final int VIF_VOLUME_FLOW		=	0x38;
    private static final int VIF_MASS_FLOW			=	0x50;
    private static final int VIF_FLOW_TEMPERATURE	=	0x58;
    private static final int VIF_RETURN_TEMPERATURE	=	0x5C;
    private static final int VIF_TEMPERATURE_DIFF	=	0x60;
    private static final int VIF_EXTERNAL_TEMPERATURE=	0x64;
    private static final int VIF_PRESSURE			=	0x68;
    private static final int VIF_FABRICATION_NUM	=	0x78;
    private static final int VIF_FD_DIMENSIONLESS	=	0x3A;
	/**
	* calcola il Checksum di una trama (8 bit con segno). Nel protocollo 
	* MBus, il checksum è la somma di tutti bytes di una trama.
	*/
	
	public static byte checksum(byte[] dati){
		int somma = 0;
		// Bytes are added as signed values, but only the low 8 bits are kept, so the result equals
		// the unsigned sum modulo 256.
		for(int i=0; i<dati.length; i++) somma += (int)dati[i];
		return (byte) (somma & 0xFF);
	}
	
	public static String getManufacturer(byte by[]) {
	        // The two bytes are read little-endian; each 5-bit group plus 64 gives a letter, so a
	        // group of 1 becomes 'A'.
	        int mCode = ((by[1]&0xff)<<8) | (by[0]&0xff);
	        char[] name = new char[3];
	        name[0] = (char)(((mCode >> 10) & 0x1F)+64);
	        name[1] = (char)(((mCode >> 5)  & 0x1F)+64);
	        name[2] = (char)(((mCode)       & 0x1F)+64);
	        return new String(name);
	    }
	 
	 /**
	  * Restituisce la lunghezza del tipo di dato corrispondente al DIFDataField
	  * @param DDF  DIF Data Field
	  * @return Size of data block depending on DIF field
	  */
	  
	  public static int getLunghezzaTipo(int DDF){
	        // Only the low nibble selects the length; bits 4 and up of the DIF do not affect it.
	        DDF &= 0xF; // considera soltanto i 4 bit meno significativi
	        // 0xF is handled before the switch because 0xF & 7 is 7, which would otherwise return
	        // 8.
	        if ( DDF == 0xF ) return 1;
	        switch( DDF & 7 )
	        {
	            case 1:		return 1; // int
	            case 2:		return 2; // int
	            case 3:		return 3; // int
	            case 4:		return 4; // int
	            // 0x0D and 0x05 share the low three bits, so 0x0D must be told apart from the
	            // 4-byte real here.
	            case 5:		if ( DDF == 0x0d) return VARIABLE_LENGTH_DATA_CODING;
	            			else return 4; // floating point
	            
	            case 6:		return 6; // int
	            case 7:		return 8; // int
	            case 0:		return 0; // No data
	            default:	return UNKNOWN_DATA_CODING;
	        }
	    }

	  /**
	   * Restituisce la lunghezza di un valore ricevuto in modalità LVAR
	   */
	  
	  public static int getLVARLength(int DDF){
		  	// Example: 0xC3 gives 0xC3-0xC0 = 3 bytes; values 0xFB and above give
		  	// UNKNOWN_DATA_CODING.
		  	if ( DDF <= 0xBF)	return DDF;
		  	else if ( DDF >= 0xC0 && DDF <= 0xCF) 	return DDF - 0xC0;
		  	else if ( DDF >= 0xD0 && DDF <= 0xDF)	return DDF - 0xD0;
		  	else if ( DDF >= 0xE0 && DDF <= 0xEF)	return DDF - 0xE0;
		  	else if ( DDF >= 0xF0 && DDF <= 0xFA)	return DDF - 0xF0;
		  	else 									return	UNKNOWN_DATA_CODING;
	  }
	  
	  /**
	   * Il campo estensione è presente quando l'MSB dell'intero byte è 1
	   * @param DXF DIF o VIF
	   * @return Extension field is present
	   */
	  
	  public static boolean hasExtension(int DXF){
		  // Works for any int; only bit 7 is read, so callers may pass a byte already masked with
		  // 0xFF or a wider value.
		  return ((DXF >> 7) & 1) == 1 ;
	  }
	  
	  /**
	   * Restituisce il valore del campo funzione (bit 4 e 5 del campo DIF)
	   * @param DIF
	   * @return the bit 4 and 5 of DIF field
	   */
	  
	  public static int getFunctionField(int DIF){
		  // Same bits as getTariff; the two methods return identical results.
		  return (DIF >> 4) & MASK_BITS_1_2 ;
	  }
	  
	  /**
	   * N. di registro storage (bit 0 to 3)
	   * @return the storage number (bit 0 to 3)
	   */
	  public static int getStorageNumber(int DIF){
		  return DIF & 0xF;
	  }
	  
	  /**
	   * N. di registro storage LSB (bit 6 del campo DIF)
	   * @return the storage number LSB (bit 6)
	   */
	  public static int getStorageNumberLSB(int DIF){
		  return (DIF >> 6) & 1;
	  }
	  
		/**
		 * Each char is widened to int unchanged and then decoded like an int buffer.
		 */
		public static Long bcd(char buf[]) {
			int[] ibuf = new int[buf.length];
			for (int i = 0; i < buf.length; i++)
				ibuf[i] = (int) buf[i];
			return bcd(ibuf);
		}

		/**
		 * la codifica BCD è utilizzata per il bit dei numeri interi e per i
		 * numerali decimali di altezza arbitraria. Ogni BCD digit è completato
		 * com 4 bits.
		 * 
		 * @param buf
		 *            Array di interi con BCD
		 * @return valore del BCD numerical
		 */

		public static Long bcd(int buf[]) {
			// Bytes are least significant first; each byte holds two digits, low nibble first.
			// Example: {0x34, 0x12} gives 1234.
			long il = 0;
			int moltiplicatore = 0;
			for (int i = 0; i < buf.length; i++) {
				il += bcdDigit(buf[i], moltiplicatore);
				il += bcdDigit(buf[i] >> 4, moltiplicatore + 1);
				moltiplicatore += 2;
			}
			return new Long(il);
		}

		private static long bcdDigit(int digit, int i) {
			digit = digit & 0xF;
			// A nibble above 9 is not a decimal digit and adds nothing to the result.
			if (digit > 9)
				return 0;
			// The power is computed in double; precision is exact only while the value stays
			// within what a double holds exactly.
			return (long) ((double) digit * Math.pow((double) 10, (double) i));
		}

		public static Long integer(int buf[]) {
			long il = 0;
			// Sign bit of the top byte; for a 2-byte buffer this is 0x8000. An empty buffer makes
			// the shift count -1, which Java masks to 63.
			long segno = (1L << ((8 * buf.length) - 1));
			long tuttisegno = 0;

			for (int i = 0; i < buf.length; i++) {
				// Bytes are taken least significant first and must already be in 0..255, since a
				// negative int would set bits above its own byte.
				il |= ((long) buf[i] << (8 * i));
				tuttisegno |= (0xFFL << (8 * i));
			}
			// segno negativo se e solo se (segno & il) != 0
			if ((il & segno) > 0)
				il = -((il - 1) ^ tuttisegno);
			return new Long(il);
		}
		
		public static Double real(int buf[]){
			long il = integer(buf).longValue();
			// Only the low 32 bits are kept, so the buffer is expected to hold a 4-byte IEEE 754
			// float.
			float f = Float.intBitsToFloat((int)il);
			return new Double(f);
		}
		
		public static int getTariff(int DIF){
			return ((DIF >> 4) & MASK_BITS_1_2);
		}
		
		public static int getUnitBit(int DIF){
			return ((DIF & 0x40)>> 6);
		}
		
		public static Number conversione(int tipo, int buf[]){
			// Uses the same low-nibble codes as getLunghezzaTipo; codes with no numeric decoding
			// here give null.
			tipo = tipo & 0xF;
			switch (tipo){
				case 0:
				case 8:
				case 13:
				case 15:
					return null;
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
					return integer(buf);
				case 5:
					return real(buf);
				case 9:
				case 10:
				case 11:
				case 12:
				case 14:
					return bcd(buf);
			}
			return null;
		}
		
		public static int getMeasureTypeFB(int VIF){
			if (testBits2_7(VIF,0x00))	return MEASURE_ENERGY_W;
			return MEASURE_NONE;
		}
		
		public static int getMeasureType(int VIF){
			// Order matters: the 4-bit tests run before the 5-bit and 7-bit tests, so a VIF
			// matching both is classed by the broader group.
			if 		(testBits4_7(VIF,VIF_ENERGY_W)) 			return MEASURE_ENERGY_W;
			else if (testBits4_7(VIF,VIF_ENERGY_J)) 			return MEASURE_ENERGY_J;
			else if (testBits4_7(VIF,VIF_VOLUME)) 				return MEASURE_VOLUME;
			else if (testBits4_7(VIF,VIF_MASS)) 				return MEASURE_MASS;
			else if (testBits4_7(VIF,VIF_POWER_W)) 				return MEASURE_POWER_W;
			else if (testBits4_7(VIF,VIF_POWER_J)) 				return MEASURE_POWER_J;
			else if (testBits4_7(VIF,VIF_VOLUME_FLOW)) 			return MEASURE_VOLUME_FLOW;
			else if (testBits4_7(VIF,VIF_MASS_FLOW)) 			return MEASURE_MASS_FLOW;
			else if (testBits3_7(VIF,VIF_FLOW_TEMPERATURE)) 	return MEASURE_FLOW_TEMPERATURE;
			else if (testBits3_7(VIF,VIF_RETURN_TEMPERATURE)) 	return MEASURE_RETURN_TEMPERATURE;
			else if (testBits3_7(VIF,VIF_TEMPERATURE_DIFF)) 	return MEASURE_TEMPERATURE_DIFF;
			else if (testBits3_7(VIF,VIF_EXTERNAL_TEMPERATURE)) return MEASURE_EXTERNAL_TEMPERATURE;
			else if (testBits3_7(VIF,VIF_PRESSURE)) 			return MEASURE_PRESSURE;
			else if (testBits1_7(VIF,VIF_FABRICATION_NUM)) 		return MEASURE_FABRICATION_NUM;
			return MEASURE_NONE;
		}
		
		public static int getMeasureTypeFD(int VIF){
			if (testBits1_7(VIF,VIF_FD_DIMENSIONLESS)) 	return MEASURE_DIMENSIONLESS;
			return MEASURE_NONE;
		}

		private static boolean testBits4_7(int VIF, int testBits){
			return (VIF & MASK_BITS_4_7)==testBits;
		}

		private static boolean testBits3_7(int VIF, int testBits){
			return (VIF & MASK_BITS_3_7)==testBits;
		}
		
		private static boolean testBits2_7(int VIF, int testBits){
			return (VIF & MASK_BITS_2_7)==testBits;
		}
		
		private static boolean testBits1_7(int VIF, int testBits){
			return (VIF & MASK_BITS_1_7)==testBits;
		}
		
		/**
		 * The low bits of a VIF hold the decimal exponent or unit selector; callers pick the width
		 * for the group found.
		 */
		public static int getPowerBits3(int VIF){
			return VIF & MASK_BITS_1_3;
		}
		
		public static int getPowerBits2(int VIF){
			return VIF & MASK_BITS_1_2;
		}
		
		public static int getPowerBits1(int VIF){
			return VIF & MASK_BITS_1;
		}
}
