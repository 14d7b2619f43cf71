package eu.evverix.remotecontrol.ehc602.comm.mbus;

import java.util.Hashtable;

/**
 * Classe associata di TabelleVIF. Rappresenta la singola definizione di un
 * campo VIFE in EN 13757-3 User Manual: ma dove trovare il VIFE? Al momento
 * sono previsti VIFE di tipo extension e come codice del data field.
 */
public class TabellaVIFE {	
	/**
	 * The three tables share keys; put writes all three together, so contains on the type table
	 * stands for all.
	 */
	private Hashtable<Integer, String> tabellaComandoTipo = new Hashtable<Integer, String>();
	private Hashtable<Integer, String> tabellaComandoDescrizione = new Hashtable<Integer, String>();
	private Hashtable<Integer, String> tabellaComandoUdM = new Hashtable<Integer, String>();
	
	public boolean contains(int k){
		return this.tabellaComandoTipo.containsKey(k);
	}
	
	public String getDescrizione(int k){
		return this.tabellaComandoDescrizione.get(k);
	}
	
	public String getTipo(int k){
		return this.tabellaComandoTipo.get(k);
	}
	
	public String getUdm(int k){
		return this.tabellaComandoUdM.get(k);
	}
	
	/**
	 * A repeated comando replaces the earlier entry in all three tables.
	 */
	public void put(int comando, String tipo, String descrizione, String udm){
		this.tabellaComandoTipo.put(comando, tipo);
		this.tabellaComandoDescrizione.put(comando,descrizione);
		this.tabellaComandoUdM.put(comando,udm);
	}
	
	// toString utilizzato per la visualizzazione della tabella delle 
	// variabili di stato, poiché contiene solo le descrizioni delle veriabili di stato.
	
	@Override
	public String toString(){
		// Shows only the descriptions; types and units are left out.
		return this.tabellaComandoDescrizione.toString();
	}
}
