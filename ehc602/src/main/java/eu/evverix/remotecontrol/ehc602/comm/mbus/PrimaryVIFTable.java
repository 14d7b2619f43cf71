package eu.evverix.remotecontrol.ehc602.comm.mbus;

/**
 * Turns a primary VIF and a decoded number into a scaled value with unit and description.
 */
public class PrimaryVIFTable {

	// -- metodo per l'interpretazione del valore del campo (qualsiasi esso sia)
	// -- bits 0-3 dei campi VIF sono utilizzati per determinare l'esponente
	// e anche per le categorie di unità
	
	private static final int MASK_1 = 0x7E;
	private static final int MASK_2 = 0x7C;
	private static final int MASK_3 = 0x78;
	
	
	public static MBusData parseVIF(int vif, Number n) {
		if (n == null)
			return null;
		MBusData dato = new MBusData(n);
		// Bit 7 is the extension flag, not part of the code.
		int primaria = vif & 0x7F;

		// MASK_3 = 0x78, seleziono i bit 3,4,5 e 6
		switch (primaria & MASK_3) {
		// **** ENERGIA ****
		case 0x00: // energia 10(nnn-3)
			// Example: VIF 0x03 gives exponent 0, so n Wh; VIF 0x06 gives n*10^3 Wh.
			dato = new MBusData(pow(n, (primaria - 0x00 - 3)), "Wh", "Energy");
			break;
		case 0x08: // energia 10(nnn)(J = Watt secondo)
			dato = new MBusData(pow(n, primaria - 0x08), "J", "Energy");
			break;
			// **** VOLUME ****
		case 0x10: // volume 10(nnn-6)
			dato = new MBusData(pow(n, (primaria - 0x10 - 6)), "m3", "Volume");
			break;
		case 0x18: // volume in chilogrammi 10(nnn-3)
			dato = new MBusData(pow(n, (primaria - 0x18 - 3)), "kg", "Mass");
			break;
			// **** ENERGIA ****
		case 0x28: // potenza 10(nnn-3)
			dato = new MBusData(pow(n, primaria - 0x28 - 3), "W", "Power");
			break;
		case 0x30: // potenza 10(nnn) J/h
			dato = new MBusData(pow(n, primaria - 0x30), "J/h", "Power");
			break;
			// **** VOLUME ****
		case 0x38: // volume flusso 10(nnn-6) h
			dato = new MBusData(pow(n, (primaria - 0x38 - 6)), "m3/h",
					"Volume flow");
			break;
		case 0x40: // volume flusso 10(nnn-7) min
			dato = new MBusData(pow(n, (primaria - 0x40 - 7)), "m3/min",
					"Volume flow ext.");
			break;
		case 0x48: // volume flusso 10(nnn-9) s
			dato = new MBusData(pow(n, (primaria - 0x48 - 9)), "m3/s",
					"Volume flow ext.");
			break;
			// **** MASSA ****
		case 0x50: // massa flusso 10(nnn-3) kg/h
			dato = new MBusData(pow(n, (primaria - 0x50 - 3)), "kg/h",
					"Mass flow");
			break;
		}

		// maschera a 5 bit
		// MASK_2 = 0x7C, seleziono i bit 2,3,4,5 e 6
		switch (primaria & MASK_2) {
		// **** TEMPERATURA ****
		case 0x58: // temperatura di flusso 10(nn-3) °C
			dato = new MBusData(pow(n, (primaria - 0x58 - 3)), "\u00c2\u00b0C",
					"Flow temperature");
			break;
		case 0x5C: // temperatura di ritorno 10(nn-3) °C
			dato = new MBusData(pow(n, (primaria - 0x5C - 3)), "\u00c2\u00b0C",
					"Return temperature");
			break;
		case 0x60: // differenza tra temp. di flusso e di ritorno 10(nn-3) K
			dato = new MBusData(pow(n, (primaria - 0x60 - 3)), "\u00c2\u00b0C",
					"Temperature difference");
			break;
		case 0x64: // temperatura esterna 10(nn-3) °C
			dato = new MBusData(pow(n, (primaria - 0x64 - 3)), "\u00c2\u00b0C",
					"External temperature");
			break;
			// **** PRESSIONE ****
		case 0x68: // pressione 10(nn-3) bar
			dato = new MBusData(pow(n, (primaria - 0x68 - 3)), "bar", "Pressure");
			break;
			// **** TEMPO ****
		case 0x20: // time (0=seconds, 1=minutes, 2=hours, 3=days) On time
			dato = new MBusData(n, getTimeUdM(primaria - 0x20), "On time");
			break;
		case 0x24: // time (0=seconds, 1=minutes, 2=hours, 3=days) Operating
					// time
			dato = new MBusData(n, getTimeUdM(primaria - 0x24), "Operating time");
			break;
			// **** DURATA ****
		case 0x70: // (0=second(s), 1=minute(s), 2=hour(s), 3=day(s)) Averaging
					// duration
			dato = new MBusData(n, getTimeUdM(primaria - 0x70),
					"Averaging duration");
			break;
		case 0x74: // (0=second(s), 1=minute(s), 2=hour(s), 3=day(s)) Actuality
					// duration
			dato = new MBusData(n, getTimeUdM(primaria - 0x74),
					"Actuality duration");
			break;
		}

		// ** usare maschera a 6 bit per date ***
		// MASK_1 = 0x7E
		switch (primaria & MASK_1) {
		// No break is needed here since the case is the last in its switch.
		case 0x6C:
			dato = new MBusData(getDate(n.intValue(), primaria - 0x6C),
					"", "Time point");
		}
		
		// The four switches run in order and each match replaces dato, so the last matching switch
		// decides the result.
		switch (primaria) {
		case 0x6E:
			// These codes return the number as text with no scaling.
			dato = new MBusData("" + n.longValue(), "", "Units for H.C.A.");
			break;
		case 0x78:
			dato = new MBusData("" + n.longValue(), "", "Fabrication no.");
			break;
		case 0x79:
			dato = new MBusData("" + n.longValue(), "", "Identification");
			break;
		case 0x7A:
			dato = new MBusData("" + n.longValue(), "", "Bus Address");
			break;
		}
		return dato;
	}

	/**
	 * The value is carried as double, so large integers can lose precision.
	 */
	private static Double pow(Number n, int e) {
		return new Double(n.doubleValue() * Math.pow(10, e));
	}

	// type 0: data (giorno/mese/anno), type 1: data e ora
	private static String getDate(int n, int type) {
		if (type == 0) {
			// Type 0 layout: day in bits 0-4, month in bits 8-11, year from bits 5-7 and 12-15,
			// added to 2000.
			String s = "" + (n & 0x1F)	+ "/"
					+ ((n & 0x00000F00) >> 8) + "/"
					+ ((((n & 0x0000F000) >> 9) | ((n & 0x000000E0) >> 5)) + 2000);
			return new String(s);
		} else if (type == 1) {
			// Type 1 layout: minutes in bits 0-5, hour in bits 8-12, then the same date layout
			// moved up 16 bits.
			String s = "" + ((n & 0x001F0000) >> 16) + "/"
					+ ((n & 0x0F000000) >> 24) + "/"
					+ ((((n >> 25) & 0x78) | ((n & 0x00E00000) >> 21)) + 2000)
					+ " " + ((n & 0x00001F00) >> 8) + ":" + (n & 0x3f);
			return new String(s);
		}
		// Any other type returns the raw number as text.
		return new String("" + n);
	}
	
	private static String getTimeUdM(int i) {
		switch (i) {
		case 0:
			return "seconds";
		case 1:
			return "minutes";
		case 2:
			return "hours";
		case 3:
			return "days";
		}
		return "";
	}
}
