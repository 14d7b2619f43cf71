/*
 * Holds site-wide settings, serialized as the general section of the main configuration: a site
 * description, a secondary slave address and a flag for YHC external variables.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * System configuration
 *
 */
public class GeneralSection {
    private String siteDescription;
    private int secondarySlaveAddress;
    private boolean yhcExtVarEnabled;

	public int getSecondarySlaveAddress() {
		return secondarySlaveAddress;
	}

	public void setSecondarySlaveAddress(int secondarySlaveAddress) {
		this.secondarySlaveAddress = secondarySlaveAddress;
	}

	public String getSiteDescription() {
		return siteDescription;
	}

	public void setSiteDescription(String siteDescription) {
		this.siteDescription = siteDescription;
	}
	
	public boolean isYhcExtVarEnabled() {
		return yhcExtVarEnabled;
	}

	public void setYhcExtVarEnabled(boolean yhcExtVarEnabled) {
		this.yhcExtVarEnabled = yhcExtVarEnabled;
	}

	/**
	 * Defaults for a new configuration are an empty description, address -1 and the flag off.
	 * Setters here write nothing; changes reach the file only when GeneralConfiguration saves.
	 */
	public static GeneralSection create() {
		GeneralSection out = new GeneralSection();
		
		out.siteDescription = "";
		out.secondarySlaveAddress= -1;
		out.yhcExtVarEnabled = false;
		
		return out;
	}
}
