/*
 * Models a two-input pulse counter sensor whose counters live in data entries 3 and 4.
 * parseCompactRegs reads the three common status words, then builds each counter from a high/low
 * register pair: words 3 and 4 fill entry 3, and words 5 and 6 fill entry 4. setPulseCountFromReg
 * replaces the value with 0xFFFF or 0xFFFE markers depending on the silence time. getPulseCount
 * applies the per-input multiplier and offset set by setMultiplier and passes the markers through
 * unchanged.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.util.UUID;

public class PCP868 extends Sensor{

	
	/**
	 * Per-input arrays are indexed 0..NUM_IN-1, and input n maps to data entry 3+n.
	 */
	public static final int	NUM_IN = 2;
	
	protected static final String DP_NAME_PulseCounter = "pulseCount%d";
	
	protected String[] m_descr = null;
	protected String[] m_uom = null;	
	protected float[]  m_multiplier = null;
	protected float[]  m_offset = null;

	protected static final int PULSE_H = 0;
	protected static final int PULSE_L = 1;
	
	
	public PCP868(int portAddr, int sensorAddr, UUID uuid, String path, BaseDevice parent){
		super(portAddr, sensorAddr, uuid, "pcp868", path, parent);

		m_descr = new String[NUM_IN];
		m_uom = new String[NUM_IN];
		m_multiplier = new float[NUM_IN];
		m_offset =  new float[NUM_IN];
		
		// A multiplier of 1 and an offset of 0 leave counts unscaled until setMultiplier is
		// called.
		for (int i=0; i<NUM_IN; i++){
			m_descr[i] = "";
			m_uom[i] = "";
			m_multiplier[i] = 1f;
			m_offset[i] = 0;
		}
		
	}
	
	
	@Override
	protected void initData() {
		super.initData();
	
		// Only entries 3 and 4 carry data on this model.
		m_data[0].setUnavailable();
		m_data[1].setUnavailable();
		m_data[2].setUnavailable();
		m_data[5].setUnavailable();
		m_data[6].setUnavailable();
		
	}
	
	
	public void parseCompactRegs(int[] rsp){
		// The buffer is shared by both pairs: the high word is stored first and the low word
		// triggers the conversion, so a reply shorter than five words leaves entry 3 untouched.
		int[] pulse = new int[2];
		
		beginRead(false);
			
		for (int i=0; i<rsp.length; i++){
			
			switch (i){
				
			case 0:
				parseCompactReg0(rsp[i]);
				break;
		
			case 1:
				parseCompactReg1(rsp[i]);
				break;
				
			case 2:
				parseCompactReg2(rsp[i]);
				break;
			
			case 3:
				// Masking keeps only the low 16 bits of each word before the pair goes to
				// ModbusProtocol.toFloat.
				pulse[PULSE_H] = rsp[i] & 0xffff;
				break;
				
			case 4:
				pulse[PULSE_L] = rsp[i] & 0xffff;
				setPulseCountFromReg(3, pulse);
				break;
				
			case 5:
				pulse[PULSE_H] = rsp[i] & 0xffff;
				break;
				
			case 6:
				pulse[PULSE_L] = rsp[i] & 0xffff;
				setPulseCountFromReg(4, pulse);
				break;
			
			default:
				break;
			}
		
		}
		
		endRead();

	}
	
	
	protected void setPulseCountFromReg(int entry, int[] pulse) {
		
		// A silence time of 254 gives 0xFFFF with error. 255 means nothing was ever received,
		// giving error or unavailable depending on m_neverTrasmittedError. Anything above the
		// threshold gives 0xFFFE with error; otherwise the real count is used.
		if (m_silenceTime == 254){
			m_data[entry].setFloatValue(0xFFFF);
			m_data[entry].setError();
		
		}else if (m_silenceTime == 255){ // no message received ever
			m_data[entry].setFloatValue(0xFFFF);
			if (m_neverTrasmittedError){
				m_data[entry].setError();
				
			}else{
				m_data[entry].setUnavailable();
			}
		
		}else if (m_silenceTime > getErrorThreshold()){
			m_data[entry].setFloatValue(0xFFFE);
			m_data[entry].setError();
			
		}else {
			m_data[entry].setFloatValue(ModbusProtocol.toFloat(pulse, 0));
		}
		
	}
	
	
	public void setMultiplier(int in, String descr, float val1, String uomOut, float val2) {
	
		// An input at or above NUM_IN leaves the scaling arrays unchanged.
		if (in < NUM_IN){
			m_descr[in] = descr;
			m_multiplier[in] = val1;
			m_uom[in] = uomOut;
			m_offset[in] =val2;
		}
		
		m_data[3+in].setDescr(descr);
	}
	
	
	public String getMeasureUnit(int entry){
		
		if (entry == 3){
		
			return m_uom[0];
		
		} else if (entry == 4) {
			
			return m_uom[1];
			
		} else {
			
			return super.getMeasureUnit(entry);
			
		}
		
	}
	
	
	@Override
	protected int getProbePeriod() {
	
		return m_periodNv;
	}

	
	@Override
	protected String getDataName(int entry){
		String rt = null;
		switch (entry){
			case 3:
			case 4:
				// Entry 3 yields "pulseCount1" and entry 4 yields "pulseCount2".
				rt = String.format(DP_NAME_PulseCounter, entry-3+1);
				break;

			default: 
				rt = super.getDataName(entry);
				break;
				
		}
		
		return rt;
	}

	
	public String getDataNameDescr(int entry){
		
		String rt = null, realDescr;
		
		switch (entry){
			case 3:
			case 4:
				// A configured, non-empty description takes priority over the default counter
				// name.
				realDescr = (m_descr != null) ? m_descr[entry-3] : null;
				
				if (realDescr != null && realDescr.length() != 0){
					rt = realDescr;
					
				}else {
					rt = String.format(DP_NAME_PulseCounter, entry-3+1);
				}
				
				break;

			default: 
				rt = getDataName(entry);
				break;
				
		}
		
		return rt;
		
	}
	

	

	protected String getDataDescr(int entry){
		String rt = null;
		
		switch (entry){
			case 3:
			case 4:
				
				rt = Messages.getDynamicString("RADIO.Desc_PulseCounter", entry-3+1); // pulseCount
				break;

			default: 
				rt = super.getDataDescr(entry);
				break;
				
		}
		
		return rt;
	}


	public String[] getCloudData() {
		// Seven slots, one per data entry; only entries 3 and 4 get real values and the rest hold
		// "10000".
		String[] cdata = new String[7];
		
		cdata[0] = "10000";
		cdata[1] = "10000";
		cdata[2] = "10000";
		cdata[3] =  getPulseCount(0)+"";
		cdata[4] =  getPulseCount(1)+"";
		cdata[5] = "10000";
		cdata[6] = "10000";	
		
		return cdata;
	}

	
	
	private float getPulseCount(int num){
		
		float rt = Float.NaN;
		int val;
		
		if (num < NUM_IN){
			val = m_data[3+num].getIntValue();
			
			// Markers are returned raw so scaling cannot disguise them; otherwise, for example, a
			// count of 100 with multiplier 0.5 and offset 2 gives 52.0. An input at or above
			// NUM_IN returns NaN.
			if (val == 0xFFFF || val ==0xFFFE){ // unknown or error
				rt = val;
				
			}else{
				rt = val * m_multiplier[num] + m_offset[num]; 
			}

		}
		
		return rt;
	}
	
	
	protected static String formatPulse(float val){
		String rt = "";
		
		// Matches the 0xFFFF and 0xFFFE markers set by setPulseCountFromReg.
		if (val == 0xFFFF){ //UNKNOWN
			rt = Messages.getString("RADIO.ProbeNotPresent");
			
		}else if (val == 0xFFFE){
			rt = Messages.getString("RADIO.ProbeError");
			
		}else{ // value received
			rt = val+"";
		}
		
		return rt;
	}


	@Override
	protected boolean checkModel(){
		// Accepts only product model 5.
		return m_productModel == 5;
	}

}
