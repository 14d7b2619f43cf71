/*
 * Acts as a radio concentrator for up to 40 sensors, splitting block register replies into
 * per-sensor slices and handing each slice to its Sensor object. addReadCommands schedules three
 * read groups: base 12000 in steps of 6, base 200 in steps of m_step, and base 900 in steps of 7,
 * with smaller batches when the parent is a Bridge. parseCommand sends replies of command type 6
 * to the COP parser and all other replies to the superclass. For each slice the model id decides
 * whether a sensor is fed, and in scan mode 2 the slice is also recorded as a detected sensor.
 */
package eu.evverix.remotecontrol.ehc602.devices.radio;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;

import java.util.Arrays;
import java.util.UUID;

public class EnerBrainRSIOT extends SensorConcentrator {

    public static final int DEFAULT_ADDRESS = 121;
    
	public static final int MODEL_EB_RSIOT_868 = 25;
    
	
	public EnerBrainRSIOT(int virtualAddress, int address, UUID uuid, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, "csw868",
		      8, 0, description, parent);
		
		// Same value as MODEL_EB_RSIOT_868.
		m_productModel = 25;
		
		setNumOfSensors();
	}
	
	
	protected void setNumOfSensors() {
		m_numSensors = 40;
	}
	
	
	protected void parseCommand(CswCommand cmd, int[] rsp) {
		
		if (cmd.m_cmdType == 6){
			parseCompactCOPRegs(cmd, rsp);
			
		}else{
			super.parseCommand(cmd, rsp);
		}
	}
	
	
	protected void parseCompactRegs(CswCommand cmd, int[] rsp) {
		int	i, id, first, count;
		Sensor sensor;
		DetectedSensor detSensor;
		int[] sensorRsp;
		int[] sensorNvRegs;

		int rspOfs = 0;
		// Slot index comes from the register offset, e.g. with m_step 4, m_addr 208 and m_nregs 12
		// this gives first 2 and count 3, so slots 2 to 4 are parsed.
		first = (cmd.m_addr - 200) / m_step;
		count = cmd.m_nregs / m_step;
		
		for(i=first; i<first+count; i++){
			sensorRsp = Arrays.copyOfRange(rsp, rspOfs, rspOfs+m_step);
			// Non-volatile registers are stored six per slot, so slot i occupies m_nvRegs[i*6 ..
			// i*6+5].
			sensorNvRegs = Arrays.copyOfRange(m_nvRegs, i*6, i*6+6);
			
			id = Sensor.getModel(sensorRsp);
			
			if(id == 0){
				if (m_scanMode == 2){
					detSensor = new DetectedSensor(Sensor.getModel(sensorRsp), Sensor.getVersion(sensorRsp));
					addDetectedSensor(i, detSensor);
				}
				
				// m_sensors is keyed from 1, so slot i maps to sensor i+1; a missing entry is
				// skipped.
				sensor = m_sensors.get(i+1);
				if (sensor != null){
					sensor.parseNonVolatileRegs(sensorNvRegs);
					sensor.parseCompactRegs(sensorRsp);
				}
				
			}
			
			rspOfs += m_step;
		}
		
	}
	
	
	protected void parseCompactCOPRegs(CswCommand cmd, int[] rsp) {
		int	i, id, first, count;
		Sensor sensor;
		DetectedSensor detSensor;
		int[] sensorRsp;
		int[] sensorNvRegs;

		int rspOfs = 0;
		// Seven registers per slot from base 900, e.g. m_addr 921 and m_nregs 21 give slots 3 to
		// 5.
		first = (cmd.m_addr - 900) / 7;
		count = cmd.m_nregs / 7;
		
		for(i=first; i<first+count; i++){
			sensorRsp = Arrays.copyOfRange(rsp, rspOfs, rspOfs+7);
			sensorNvRegs = Arrays.copyOfRange(m_nvRegs, i*6, i*6+6);
			
			id = Sensor.getModel(sensorRsp);
			
			if(id == 1){
				if (m_scanMode == 2){
					detSensor = new DetectedSensor(Sensor.getModel(sensorRsp), Sensor.getVersion(sensorRsp));
					addDetectedSensor(i, detSensor);
				}
				
				sensor = m_sensors.get(i+1);
				if (sensor != null){
					sensor.parseNonVolatileRegs(sensorNvRegs);
					sensor.parseCompactRegs(sensorRsp);
				}
			}
			
			rspOfs += 7;
		}
		
	}


	protected boolean isModelSupportedInCompactRegs(int model){
		
		if (model == 0){
			return true;
		}
		
		return false;
	}

	
	protected void addReadCommands(int addr){
	
		int maxSensorInSingleRead = 16;
		int maxSensorInSingleCOPRead = 14;
		
		int address = addr;
		
		// Reads through a Bridge are limited to 4 sensors per normal read and 3 per COP read,
		// instead of 16 and 14.
		if (m_parent instanceof Bridge){
			maxSensorInSingleRead = 4;
			maxSensorInSingleCOPRead = 3;
		}
	
		// After a join, reading starts from the last joined sensor instead of the given address.
		if (m_lastJoinedSensor != -1){
			address = m_lastJoinedSensor;
		}
		
		addReadCommands (1, 12000, address, maxSensorInSingleRead, 6);
		addReadCommands (2, 200,   address, maxSensorInSingleRead, m_step);
		addReadCommands (6, 900,   address, maxSensorInSingleCOPRead, 7);
		
	}
	
	
	/**
	 * Type 0 builds an ESE00015 and type 1 an ESE0C015; any other type returns null.
	 */
	protected Sensor createDevice(int type, int no, int nameNo, int addr, UUID uuid, String path) {
		Sensor dev = null;
		
		switch (type) {
		
			case 0:
				dev = new ESE00015(nameNo, addr, uuid, path, this);
				break;
			case 1:
				dev = new ESE0C015(nameNo, addr, uuid, path, this);
				break;
			
		default:
			break;
		}
		
		return dev;
	}
	
	
	protected String getDataDescr(int index){
		
		//nothing to do here
		return "";
	}


}
