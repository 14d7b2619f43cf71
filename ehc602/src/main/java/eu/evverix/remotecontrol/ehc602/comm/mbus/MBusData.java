/*
 * Holds one decoded meter value, either a Number or a String depending on the constructor, with
 * its unit and description. The id and translated description are set later through translated().
 * isNumber chooses which value field toString and getValue read; the other field stays null.
 */
package eu.evverix.remotecontrol.ehc602.comm.mbus;

/** Classe atta a trattare i dati ricevuti dal contatore
 *
 */
public class MBusData {
	private Number data;
	private String dataStr;
	private String udm;
	private String descrizione;
	private String descrizioneTranslated;
	private int id;
	private boolean isTranslated;
	private boolean isNumber;

	/**
	 * Uses an empty unit and an empty description.
	 */
	public MBusData(Number data) {
		this(data, "", "");
	}

	public MBusData(Number data, String udm, String descrizione) {
        isNumber = true;
		this.data = data;
		this.udm = udm;
		this.descrizione = descrizione;
		id = 0;
		isTranslated = false;
		descrizioneTranslated = "";
	}

	public MBusData(String data) {
		this(data, "", "");
	}

	public MBusData(String data, String udm, String descrizione) {
		isNumber = false;
		dataStr = data;
		this.udm = udm;
		this.descrizione = descrizione;
		id = 0;
		isTranslated = false;
		descrizioneTranslated = "";
	}

	/**
	 * Segna il dato come tradotto, assegnandogli un id
	 * e la descrizione tradotta
	 */
	
	public void translated(int id, String descrizione) {
		// MBusParser keeps only records whose isTranslated is true, keyed by this id, so two
		// records given the same id replace each other there.
		this.id = id;
		descrizioneTranslated = descrizione;
		isTranslated = true;
	}

	public int getID() {
		return id;
	}

	public boolean isTranslated() {
		return isTranslated;
	}

	public Number getData() {
		return data;
	}

	public String getFormattedData() {
		// Only usable on numeric instances: for a String value data is null and this throws
		// NullPointerException.
		return data.toString();
	}

	public String getDataString() {
		return dataStr;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public String getTranslatedDescription() {
		return descrizioneTranslated;
	}

	public String getUdM() {
		return udm;
	}

	public boolean isNumber() {
        return isNumber;
    }

	@Override
	public String toString() {
	    if ( isNumber ) {
            // For example, description "Energy", value 12.5 and unit "kWh" give "Energy: 12.5
            // kWh".
            return descrizione + ": " + data.toString() + " " + udm;
        } else {
            return descrizione + ": " + dataStr + " " + udm;
        }
    }

    /**
     * Like toString without the description. An empty unit still leaves a trailing space: 42 with
     * "" gives "42 ".
     */
    public String getValue() {
	    if ( isNumber() ) {
	        return getFormattedData() + ' ' + getUdM();
        } else {
	        return getDataString() + ' ' + getUdM();
        }
    }
}
