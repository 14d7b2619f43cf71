/*
 * Represents a monitoring item with numbered parameters. Each parameter has an enable flag, a
 * description, a coefficient, an offset and a unit. These are not kept in fields: they are read
 * from and written to the inherited options under names built from a prefix plus the index.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ExpItem extends MonitoringItem {		
	
	/**
	 * JsonIgnore keeps these indexed accessors out of Jackson's mapping, so the values are saved
	 * only through options. For index 3, the key is "paramEnable3".
	 */
	@JsonIgnore
	public boolean getParamEnable(int index) {
		return getOptionAsBoolean("paramEnable" + index);
	}
	
	@JsonIgnore
	public void setParamEnable(int index, boolean enable) {
		setOption("paramEnable" + index, enable);		
	}
	
	@JsonIgnore
	public String getDescr(int index) {
		return getOptionAsString("descr" + index);
	}
	
	@JsonIgnore
	public void setDescr(int index, String descr) {
		setOption("descr" + index, descr);		
	}
	
	@JsonIgnore
	public float getAngCoeff(int index) {
		// Returns 0 when no coefficient is stored under that index.
		return getOptionAsFloat("angCoeff" + index, 0);
	}
	
	@JsonIgnore
	public void setAngCoeff(int index, float angCoeff) {
		setOption("angCoeff" + index, angCoeff);		
	}
	
	@JsonIgnore
	public float getOffset(int index) {
		// Returns 0 when no offset is stored under that index.
		return getOptionAsFloat("offset" + index, 0);
	}
	
	@JsonIgnore
	public void setOffset(int index, float offset) {
		setOption("offset" + index, offset);		
	}
	
	@JsonIgnore
	public String getUom(int index) {
		return getOptionAsString("uom" + index);
	}
	
	@JsonIgnore
	public void setUom(int index, String uom) {
		setOption("uom" + index, uom);		
	}
	
	/**
	 * Copies the same fields as the other item subclasses, including options, so the indexed
	 * parameters of the source item carry over.
	 */
	public ExpItem(MonitoringItem item) {
		this.id = item.id;		
		this.enabled = item.enabled;
		this.category = item.category;				
		this.model = item.model;
		this.address = item.address;
		this.protocol = item.protocol;
		this.connection = item.connection;
		this.virtualAddress = item.virtualAddress;
		this.description = item.description;		
		this.automaticallyAdded = item.automaticallyAdded;
		this.isExposed = item.isExposed;
		this.options = item.options;
	}

}
