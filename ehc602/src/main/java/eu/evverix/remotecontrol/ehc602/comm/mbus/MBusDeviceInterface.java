package eu.evverix.remotecontrol.ehc602.comm.mbus;

import java.util.Hashtable;

/** MBusDeviceInterface
 *
 */

public interface MBusDeviceInterface {
	/**
	 * Permette di gestire i dati specifici del costruttore
	 * (i byte che seguono il DIF 0x0F).
	 *
	 * <p>Il risultato viene restituito direttamente da MBusParser.parse().
	 *
	 * @param mdata dati grezzi
	 * @return tabella dei dati tradotti
	 */
	
	Hashtable<Integer,MBusData> translateManufacturerSpecificData(int[] mdata);

	/**
	 * Traduce i dati grezzi del contatore in formato
	 * leggibile dall`utente
	 *
	 * @param data MBusData con dentro i dati estratti per ora (se presenti)
	 * @param storageNumber memorizzato nel DIF & DIFES "Storage NR" field
	 * @param unitBit memorizzato .. in ogni DIFES
	 * @param function il "Function Field " type (l`ultimo) memorizzato nel DIF
	 * @param tariff una combinazione di tutte le informazioni Tariff (dalle DIF&DIFEs)
	 * @param dbdif DIF grezzo
	 * @param difebyte ULTIMO DIFE grezzo letto (-1 se nessuno)
	 * @param difes DIFE grezzi del record (array vuoto se assenti)
	 * @param vif byte VIF (grezzo)
	 * @param vifes VIFE grezzi
	 * @return MBusData; viene memorizzato soltanto se isTranslated() é vero
	 */
	MBusData translate(MBusData data, long storageNumber, int unitBit, int function, int tariff, int dbdif, int difebyte, int[] difes, int vif, int[] vifes);

	/**
	 * Decodifica le informazioni del dato prima delle tabelle VIF standard
	 *
	 * @param dif value
	 * @param difebyte last difebyte recorded, -1 if none
	 * @param difes all of the DIFEs of the record, empty if no DIFEs
	 * @param vif second byte: VIF
	 * @param vifes possibly following VIFE's
	 * @param number value, can be null
	 *
	 * @return decoded MBusData, else null to use the standard tables
	 */
	
	MBusData decode(int dif, int difebyte, int[] difes, int vif, int[] vifes, Number number);

}
