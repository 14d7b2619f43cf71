/*
 * Holds a four-word serial number and renders it as eight colon-separated, two-digit hex bytes,
 * with the high byte of each word first.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

public class SSN {

	private int[] m_ssn = null;
	
	/**
	 * Copies the first four elements, so the source array must have at least four.
	 */
	public SSN(int[] ssn) {	
		m_ssn = new int[4];
		for (int i=0; i<m_ssn.length; i++){
			m_ssn[i] = ssn[i];
		}
		
	}

	public SSN() {	
		m_ssn = new int[4];
		for (int i=0; i<m_ssn.length; i++){
			m_ssn[i] = 0;
		}
		
	}

	public void setDigit(int pos, int val){
		// Positions past the end are ignored.
		if (pos >= m_ssn.length){
			return;
		}
		m_ssn[pos] = val;
	}
	
	/**
	 * Returns the internal array, so writes through it change this object.
	 */
	public int[] get(){
		return m_ssn;
	}
	
	public String getAsString(){
		String rt = "";
		
		rt = ssnWordToHex(m_ssn[0]) + ":";
		rt += ssnWordToHex(m_ssn[1]) + ":";
		rt += ssnWordToHex(m_ssn[2]) + ":";
		rt += ssnWordToHex(m_ssn[3]);
		return rt;
	}
	
	private String ssnWordToHex(int word){
		
		// For example, the word 0x12AB becomes "12:AB".
		return toHex((byte)((word >> 8) & 0xFF)) + ":" + toHex((byte)(word & 0xFF));
	}

	
	private String toHex(byte b){
		return String.format("%02X", b & 0xFF);
	}
}
