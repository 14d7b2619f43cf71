/*
 * Defines the fifteen data points shared by the heat meter models and the Modbus RTU link they are
 * read over. initData creates the points at fixed indexes. Subclasses fill these points in parse
 * and mark them unavailable when their meter lacks them, and getCloudData and the unit and name
 * lookups use the same indexes. Up to three pulse inputs take their descriptions and units from
 * setMultiplierInfo, falling back to numbered message texts when none is set. The convert methods
 * scale raw readings to the units getMeasureUnit reports: MWh for energy, kW for power, m³ for
 * volume and m³/h for flow.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.devices.UoMInterface;
import eu.evverix.remotecontrol.ehc602.devices.VirtualDevice;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.util.UUID;

/**
 * Generic heat meter configuration data.
 *
 */
public abstract class GenericHeatMeter extends VirtualDevice implements UoMInterface {
	/** Number of measured quantities */
	public final static int NUM_MEASURES = 15;

	/**
	 * Size of the per-pulse-input arrays below; setMultiplierInfo ignores entries past this count.
	 */
	public final static int NUM_PULSE_INPUT = 3;

	/**
	 * Indexes into m_data and into the getCloudData array. They run from 0 to 14 without gaps, so
	 * NUM_MEASURES must stay one more than the highest index.
	 */
	public final static int ENERGY_HEAT = 0;
	public final static int ENERGY_COLD = 1;
	public final static int VOLUME = 2;
	public final static int POWER = 3;
	public final static int VOLUME_FLOW = 4;
	public final static int FLOW_TEMPERATURE = 5;
	public final static int RETURN_TEMPERATURE = 6;
	public final static int DELTA_TEMPERATURE = 7;
	public final static int PRESSURE = 8;
	public final static int MASS_COUNTER = 9;
	public final static int DENSITY = 10;
	public final static int PULSE_COUNT_1 = 11;
	public final static int PULSE_COUNT_2 = 12;
	public final static int PULSE_COUNT_3 = 13;
	public final static int METER_ID = 14;

	public final static int DIAGNOSTICS_OFFSET = 28;
	
	/**
	 * One entry per pulse input, with index 0 for PULSE_COUNT_1; each entry stays null until
	 * setMultiplierInfo fills it.
	 */
	protected String[] m_descr = new String[NUM_PULSE_INPUT];

	protected double[] m_multiplier = new double[NUM_PULSE_INPUT];
	protected double[] m_offset = new double[NUM_PULSE_INPUT];
	protected String[] m_uom = new String[NUM_PULSE_INPUT];
	
	public GenericHeatMeter(int virtualAddress, int address, UUID uuid, String model, int baudrate, int parity, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, "hmr", model, baudrate, parity, description, parent);
	}

	@Override
	protected void initData() {
		super.initData();

		int hisCounter = 0;
		// A fresh array replaces any points built earlier, so subclasses must mark unsupported
		// points only after calling this method.
		m_data = new DataPoint[NUM_MEASURES];
		hisCounter = createDataPoint(ENERGY_HEAT, hisCounter, 2, "hot water energy sensor thermal " + getConsumptionHisTags(), null);
		hisCounter = createDataPoint(ENERGY_COLD, hisCounter, 2, "cool water energy sensor thermal " + getConsumptionHisTags(), null);
		hisCounter = createDataPoint(VOLUME, hisCounter, 2, "aux sensor water volume", null);
		hisCounter = createDataPoint(POWER, hisCounter, 2, "aux sensor thermal water power", null);
		hisCounter = createDataPoint(VOLUME_FLOW, hisCounter, 2, "aux sensor thermal water flow", "m" + '\u00B3' +"/h");
		hisCounter = createDataPoint(FLOW_TEMPERATURE, hisCounter, 3, "water entering " + getTemperatureHisTags(), '\u00B0'+"C");
		hisCounter = createDataPoint(RETURN_TEMPERATURE, hisCounter, 3, "water leaving " + getTemperatureHisTags(), '\u00B0'+"C");
		hisCounter = createDataPoint(DELTA_TEMPERATURE, hisCounter, 3, "water delta " + getTemperatureTags(), '\u00B0'+"C");
		// Advances the counter by one extra step, so pressure and every later point get a counter
		// value one higher than they would without it.
		hisCounter++;
		hisCounter = createDataPoint(PRESSURE, hisCounter, 2, "aux sensor water pressure", null);
		hisCounter = createDataPoint(MASS_COUNTER, hisCounter, 2, "aux sensor water mass", null);
		hisCounter = createDataPoint(DENSITY, hisCounter, 2, "aux sensor water density", null);
		hisCounter = createDataPoint(PULSE_COUNT_1, hisCounter, 2, getObjTags("ai", 1), null);
		hisCounter = createDataPoint(PULSE_COUNT_2, hisCounter, 2, getObjTags("ai", 2), null);
		hisCounter = createDataPoint(PULSE_COUNT_3, hisCounter, 2, getObjTags("ai", 3), null);
		// This is the last point, so the returned counter is not needed.
		createDataPoint(METER_ID, hisCounter, 1, null, null);
		
		for (int i = 0; i<m_data.length; i++) {
			m_data[i].reset();
		}
	}
	
	public void setMultiplierInfo(String[] descr, double[] multiplier, String[] uom, double[] offset) {
		// The count comes from multiplier, so descr, uom and offset must hold at least that many
		// entries or an index exception follows. For example, five multipliers keep only the first
		// three. Pulse inputs past the given count keep their earlier values, and m_data must
		// already exist from initData.
		int numOfPulseCounters = multiplier.length;
		
		if (multiplier.length > NUM_PULSE_INPUT) {
			// Only NUM_PULSE_INPUT pulse inputs are kept
			numOfPulseCounters = NUM_PULSE_INPUT;
		}
		
		for (int i=0; i<numOfPulseCounters; i++) {
			m_descr[i] = descr[i];
			m_multiplier[i] = multiplier[i];
			m_uom[i] = uom[i];
			m_offset[i] = offset[i];

			// Override the default register desciptions
			int dataPointIndex = PULSE_COUNT_1 + i;
			DataPoint point = m_data[dataPointIndex];
			point.setDescr(descr[i]);
		}
	}
	
	@Override
	public String[] getCloudData() {
		String[] deviceData = new String[NUM_MEASURES];
		deviceData[ENERGY_HEAT] = get(ENERGY_HEAT, -1);
		deviceData[ENERGY_COLD] = get(ENERGY_COLD, -1);
		deviceData[VOLUME] = get(VOLUME, -1);
		deviceData[POWER] = get(POWER, -1);
		deviceData[VOLUME_FLOW] = get(VOLUME_FLOW, -1);
		deviceData[FLOW_TEMPERATURE] = get(FLOW_TEMPERATURE, -1);
		deviceData[RETURN_TEMPERATURE] = get(RETURN_TEMPERATURE, -1);
		deviceData[DELTA_TEMPERATURE] = get(DELTA_TEMPERATURE, -1);
		deviceData[PRESSURE] = get(PRESSURE, -1);
		deviceData[MASS_COUNTER] = get(MASS_COUNTER, -1);
		deviceData[DENSITY] = get(DENSITY, -1);
		deviceData[PULSE_COUNT_1] = get(PULSE_COUNT_1, -1);
		deviceData[PULSE_COUNT_2] = get(PULSE_COUNT_2, -1);
		deviceData[PULSE_COUNT_3] = get(PULSE_COUNT_3, -1);
		deviceData[METER_ID] = get(METER_ID, -1);
		return deviceData;
	}

	@Override
	public String getMeasureUnit(int regNum) {
		String unit = "";
		
		// Indexes without a unit, and negative indexes, return the empty string. Pulse counts
		// return the unit from setMultiplierInfo, which is null if it was never set.
		if (regNum < NUM_MEASURES) {
			switch (regNum) {
			case ENERGY_HEAT:
				// Matches the MWh that convertEnergy scales to.
				unit = Messages.getString("MEASURE.def_MWh");
				break;
			case ENERGY_COLD:
				unit = Messages.getString("MEASURE.def_MWh");
				break;
			case VOLUME:
				unit = Messages.getString("MEASURE.def_m3");
				break;
			case POWER:
				unit = Messages.getString("MEASURE.def_kW");
				break;
			case VOLUME_FLOW:				
				unit = Messages.getString("MEASURE.def_m3h");
				break;
			case FLOW_TEMPERATURE:
				unit = Messages.getString("MEASURE.def_Degree");
				break;
			case RETURN_TEMPERATURE:
				unit = Messages.getString("MEASURE.def_Degree");
				break;
			case DELTA_TEMPERATURE:
				unit = Messages.getString("MEASURE.def_DegreeK");
				break;
			case PRESSURE:
				break;
			case MASS_COUNTER:
				break;
			case DENSITY:
				break;
			case PULSE_COUNT_1:
				unit = m_uom[0];
				break;
			case PULSE_COUNT_2:
				unit = m_uom[1];
				break;
			case PULSE_COUNT_3:
				unit = m_uom[2];
				break;
			case METER_ID:
				break;
			}
		}
		
		return unit;
	}

	@Override
	protected String getDataName(int measureIndex) {
		String text = "";
		
		switch (measureIndex) {
		case ENERGY_HEAT:
			text = Messages.getString("HMR.EnergyHeat");
			break;
		case ENERGY_COLD:
			text = Messages.getString("HMR.EnergyCold");
			break;
		case VOLUME:
			text = Messages.getString("HMR.Volume");
			break;
		case POWER:
			text = Messages.getString("HMR.Power");
			break;
		case VOLUME_FLOW:
			text = Messages.getString("HMR.VolumeFlow");
			break;
		case FLOW_TEMPERATURE:
			text = Messages.getString("HMR.FlowTemperature");
			break;
		case RETURN_TEMPERATURE:
			text = Messages.getString("HMR.ReturnTemperature");
			break;
		case DELTA_TEMPERATURE:
			text = Messages.getString("HMR.DeltaTemperature");
			break;
		case PRESSURE:
			text = Messages.getString("HMR.Pressure");
			break;
		case MASS_COUNTER:
			text = Messages.getString("HMR.MassCounter");
			break;
		case DENSITY:
			text = Messages.getString("HMR.Density");
			break;
		case PULSE_COUNT_1:
		case PULSE_COUNT_2:
		case PULSE_COUNT_3:
			// Numbers pulse inputs from 1: PULSE_COUNT_2 gives 12 - 11 + 1 = 2.
			text = Messages.getDynamicString("HMR.PulseCount", measureIndex-PULSE_COUNT_1+1);
			break;
		case METER_ID:
			text = Messages.getString("HMR.MeterId");
			break;
		}

		return text;		
	}

	@Override
	public String getDataNameDescr(int index) {
		String name;
		
		switch (index) {
		case PULSE_COUNT_1:
		case PULSE_COUNT_2:
		case PULSE_COUNT_3:
			int pos = index - PULSE_COUNT_1;
			// A null or empty custom description falls back to the numbered name. A set
			// description serves as both the name and the description, as in getDataDescr.
			if (m_descr == null || m_descr[pos] == null || m_descr[pos].length() == 0) {
				name = Messages.getDynamicString("HMR.PulseCount", pos+1);
			} else {
				name = m_descr[pos];
			}
			break;
		default:
			name = getDataName(index);
			break;
		}
		
		return name;
	}

	@Override
	protected String getDataDescr(int measureIndex) {
		String text = "";
		int pos;
		
		switch (measureIndex) {
		case ENERGY_HEAT:
			text = Messages.getString("HMR.Desc_EnergyHeat");
			break;
		case ENERGY_COLD:
			text = Messages.getString("HMR.Desc_EnergyCold");
			break;
		case VOLUME:
			text = Messages.getString("HMR.Desc_Volume");
			break;
		case POWER:
			text = Messages.getString("HMR.Desc_Power");
			break;
		case VOLUME_FLOW:
			text = Messages.getString("HMR.Desc_VolumeFlow");
			break;
		case FLOW_TEMPERATURE:
			text = Messages.getString("HMR.Desc_FlowTemperature");
			break;
		case RETURN_TEMPERATURE:
			text = Messages.getString("HMR.Desc_ReturnTemperature");
			break;
		case DELTA_TEMPERATURE:
			text = Messages.getString("HMR.Desc_DeltaTemperature");
			break;
		case PRESSURE:
			text = Messages.getString("HMR.Desc_Pressure");
			break;
		case MASS_COUNTER:
			text = Messages.getString("HMR.Desc_MassCounter");
			break;
		case DENSITY:
			text = Messages.getString("HMR.Desc_Density");
			break;
		case PULSE_COUNT_1:
		case PULSE_COUNT_2:
		case PULSE_COUNT_3:
			pos = measureIndex-PULSE_COUNT_1;
			if (m_descr == null || m_descr[pos] == null || m_descr[pos].length() == 0) {
				text = Messages.getDynamicString("HMR.Desc_PulseCount", pos+1);
			} else {
				text = m_descr[pos];
			}
			break;
		case METER_ID:
			text = Messages.getString("HMR.Desc_MeterId");
			break;
		}

		return text;		
	}
	
	public ModbusMasterProtocol getProtocolForGateway() throws Exception {
		// Goes through getProtocol, so it creates the link on first use and throws when the parent
		// has no port.
		return (ModbusMasterProtocol)getProtocol();
	}

	@Override
	public Protocol getProtocol() throws Exception {
		// The protocol is built on the parent's port and cached in m_protocol, and later calls
		// return that object while m_protocol stays set. A null port throws only on the first
		// call.
		if (m_protocol == null) {
			if (m_parent.getPort() != null) {
				m_protocol = new ModbusMasterRtuProtocol(m_parent.getPort());
			} else {
				throw new Exception("Error: comm port not specified!");
			}
		}
		
		return (ModbusMasterRtuProtocol)m_protocol;
	}

	/**
	 * Scales to MWh: code 1 divides by 1,000,000, code 6 keeps the value and code 7 divides by
	 * 1,000, each then multiplied by factor. For example, 2500 with code 7 and factor 1 gives 2.5.
	 * Any other code, including 0, returns the value as given without applying factor.
	 */
	protected float convertEnergy(float energy, int uom, int factor) {
		switch (uom) {
		case 1:
			energy = (energy / 1000000) * factor;	// MWh
			break;
		case 6:
			energy *= factor;	// MWh
			break;
		case 7:
			energy = (energy / 1000) * factor;	// MWh
			break;
		}
		
		return energy;
	}
	
	/**
	 * Scales to kW: code 3 divides by 1,000, code 9 keeps the value and code 8 multiplies by
	 * 1,000, so 2 with code 8 gives 2000. Other codes return the value unchanged, with factor
	 * ignored.
	 */
	protected float convertPower(float power, int uom, int factor) {
		switch (uom) {
		case 3:
			power = (power / 1000) * factor;	// kW
			break;
		case 9:
			power *= factor;	// kW
			break;
		case 8:
			power = (power * 1000) * factor;	// kW
			break;
		}
		
		return power;
	}

	/**
	 * Scales to m³: code 10 divides by 100, code 2 keeps the value and code 13 divides by 1,000,
	 * so 2500 with code 13 gives 2.5. Other codes return the value unchanged.
	 */
	protected float convertVolume(float volume, int uom, int factor) {
		switch (uom) {
		case 10:
			volume = (volume / 100) * factor;
			break;
		case 2:
			volume *= factor;
			break;
		case 13:	// Liter
			volume = (volume / 1000) * factor;
			break;
		}
		
		return volume;
	}

	/**
	 * Uses the same scheme for m³/h: code 11 divides by 100, code 4 keeps the value and code 12
	 * divides by 1,000, so 600 with code 12 gives 0.6.
	 */
	protected float convertVolumeFlow(float volumeFlow, int uom, int factor) {
		switch (uom) {
		case 11:
			volumeFlow = (volumeFlow / 100) * factor;
			break;
		case 4:
			volumeFlow *= factor;
			break;
		case 12:	// Liter/h
			volumeFlow = (volumeFlow / 1000) * factor;
			break;
		}
		
		return volumeFlow;
	}

	@Override
	protected int getDiagnosticOffset() {
		return DIAGNOSTICS_OFFSET;
	}
}
