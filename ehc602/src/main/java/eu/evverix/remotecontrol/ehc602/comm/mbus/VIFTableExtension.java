/*
 * Wraps a reading in MBusData, labelled by the first VIFE code when that code is in the given
 * TabellaVIFE; otherwise it keeps the bare value, and a null value gives null.
 */
package eu.evverix.remotecontrol.ehc602.comm.mbus;

public class VIFTableExtension {
	public static MBusData parse(TabellaVIFE tabellaVIFE, int[] vifeILCodes, Number valore){
		if (valore == null)
			return null;
		MBusData dato = new MBusData(valore); // default
		if (vifeILCodes.length == 0)
			return dato;

		int codice = vifeILCodes[0];
		if (tabellaVIFE.contains(codice))
			dato = new MBusData(converti(valore.longValue(),tabellaVIFE.getTipo(codice)),tabellaVIFE.getUdm(codice),				tabellaVIFE.getDescrizione(codice));
		return dato;
	}
	
	private static String converti(long value, String tipo) {
		// A "BINARY" type gives base-2 text, so 5 becomes "101"; any other type gives decimal
		// text.
		if (tipo.equals("BINARY")) {
			return Long.toString(value, 2);
		}
		return value + "";
	}
}
