/*
 * Describes a three-phase energy meter as a fixed table of 34 measured quantities, each addressed
 * by an index constant and held in m_data. initData builds one data point per index and then
 * resets them all. The name, unit and localized description lookups each switch on the same
 * indices. getCloudData exports a fixed 19-entry subset of the values. Concrete meter subclasses
 * reuse the table and can mark the tariff quantities unavailable.
 */
package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.util.UUID;

/**
 * Base for three-phase meters; it fixes the index layout that every method below and any subclass
 * indexing m_data rely on.
 */
public abstract class GenericEmrThreePhase extends GenericEmr {
	/** Number of measured quantities. */
	public static final int NUM_MEASURES = 34;

	/**
	 * Indices into m_data, contiguous from 0 to 33; 13-18 are totals per direction, 19-21
	 * per-phase active power, 22-27 tariff T1 and 28-33 tariff T2, each tariff block in the same
	 * order as 13-18.
	 */
	public static final int V_12 = 0;
	public static final int V_23 = 1;
	public static final int V_31 = 2;
	public static final int I1 = 3;
	public static final int I2 = 4;
	public static final int I3 = 5;
	public static final int PF1 = 6;
	public static final int PF2 = 7;
	public static final int PF3 = 8;
	public static final int P = 9;
	public static final int Q = 10;
	public static final int S = 11;
	public static final int PF = 12;
	public static final int POS_ACTIVE_ENERGY = 13;
	public static final int POS_REACTIVE_ENERGY = 14;
	public static final int POS_APPARENT_ENERGY = 15;
	public static final int NEG_ACTIVE_ENERGY = 16;
	public static final int NEG_REACTIVE_ENERGY = 17;
	public static final int NEG_APPARENT_ENERGY = 18;
	public static final int P1 = 19;
	public static final int P2 = 20;
	public static final int P3 = 21;
	public static final int POS_ACTIVE_ENERGY_T1 = 22;
	public static final int POS_REACTIVE_ENERGY_T1 = 23;
	public static final int POS_APPARENT_ENERGY_T1 = 24;
	public static final int NEG_ACTIVE_ENERGY_T1 = 25;
	public static final int NEG_REACTIVE_ENERGY_T1 = 26;
	public static final int NEG_APPARENT_ENERGY_T1 = 27;
	public static final int POS_ACTIVE_ENERGY_T2 = 28;
	public static final int POS_REACTIVE_ENERGY_T2 = 29;
	public static final int POS_APPARENT_ENERGY_T2 = 30;
	public static final int NEG_ACTIVE_ENERGY_T2 = 31;
	public static final int NEG_REACTIVE_ENERGY_T2 = 32;
	public static final int NEG_APPARENT_ENERGY_T2 = 33;

	/** Diagnostics data offset. */
	public static final int DIAGNOSTICS_OFFSET = 68;
	/**
	 * Data point name templates; the %d forms take phase numbers (V_31 formats 3, 1 into
	 * "voltageL3L1") and the %s forms take a tariff label ("T2" gives "activePosEnergy3PT2").
	 */
	protected static final String DP_NAME_V_Lx_Ly = "voltageL%dL%d";
	protected static final String DP_NAME_I_Lx = "currentIntensityL%d";
	protected static final String DP_NAME_PF_Lx = "cosFiL%d";
	protected static final String DP_NAME_P_Active_3P = "activePower3P";
	protected static final String DP_NAME_P_React_3P = "reactivePower3P";
	protected static final String DP_NAME_P_Apparent_3P = "apparentPower3P";
	protected static final String DP_NAME_PF_3P = "cosFi3P";
	protected static final String DP_NAME_Energy_Act_Pos_3P = "activePosEnergy3P";
	protected static final String DP_NAME_Energy_React_Pos_3P = "reactivePosEnergy3P";
	protected static final String DP_NAME_Energy_Apparent_Pos_3P = "apparentPosEnergy3P";
	protected static final String DP_NAME_Energy_Act_Neg_3P = "activeNegEnergy3P";
	protected static final String DP_NAME_Energy_React_Neg_3P = "reactiveNegEnergy3P";
	protected static final String DP_NAME_Energy_Apparent_Neg_3P = "apparentNegEnergy3P";
	protected static final String DP_NAME_P_Lx = "activePowerL%d";
	protected static final String DP_NAME_Energy_Act_Pos_T_3P = "activePosEnergy3P%s";
	protected static final String DP_NAME_Energy_React_Pos_T_3P = "reactivePosEnergy3P%s";
	protected static final String DP_NAME_Energy_Apparent_Pos_T_3P = "apparentPosEnergy3P%s";
	protected static final String DP_NAME_Energy_Act_Neg_T_3P = "activeNegEnergy3P%s";
	protected static final String DP_NAME_Energy_React_Neg_T_3P = "reactiveNegEnergy3P%s";
	protected static final String DP_NAME_Energy_Apparent_Neg_T_3P = "apparentNegEnergy3P%s";

	/**
	 * Forwards everything to the parent but fixes the device type string to "emr3".
	 */
	public GenericEmrThreePhase(int virtualAddress, int address, UUID uuid, String model, int baudrate, int parity, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, "emr3", model, baudrate, parity, description, parent);
	}

	/**
	 * Initializes data points.
	 */
	@Override
	protected void initData() {
		// The parent runs first and the array is replaced right after, so anything the parent
		// stored in m_data is discarded in favour of the 34-slot table.
		super.initData();
		m_data = new DataPoint[NUM_MEASURES];
		// Each call receives the value returned by the call nested inside it as its second
		// argument, starting from 0 for V_12, so the points are created in index order from V_12
		// to NEG_APPARENT_ENERGY_T2; changing the nesting changes the value each one gets. Only
		// the total active power and the two total active energy tag strings get
		// getConsumptionHisTags() appended, and only the six voltage and current points get a unit
		// string; the rest pass null.
		createDataPoint(NEG_APPARENT_ENERGY_T2, createDataPoint(NEG_REACTIVE_ENERGY_T2, createDataPoint(NEG_ACTIVE_ENERGY_T2, createDataPoint(POS_APPARENT_ENERGY_T2,
				createDataPoint(POS_REACTIVE_ENERGY_T2, createDataPoint(POS_ACTIVE_ENERGY_T2, createDataPoint(NEG_APPARENT_ENERGY_T1, createDataPoint(NEG_REACTIVE_ENERGY_T1,
						createDataPoint(NEG_ACTIVE_ENERGY_T1, createDataPoint(POS_APPARENT_ENERGY_T1, createDataPoint(POS_REACTIVE_ENERGY_T1, createDataPoint(POS_ACTIVE_ENERGY_T1,
								createDataPoint(P3, createDataPoint(P2, createDataPoint(P1, createDataPoint(NEG_APPARENT_ENERGY, createDataPoint(NEG_REACTIVE_ENERGY, createDataPoint(NEG_ACTIVE_ENERGY,
										createDataPoint(POS_APPARENT_ENERGY, createDataPoint(POS_REACTIVE_ENERGY, createDataPoint(POS_ACTIVE_ENERGY, createDataPoint(PF, createDataPoint(S,
												createDataPoint(Q, createDataPoint(P, createDataPoint(PF3, createDataPoint(PF2,
														createDataPoint(PF1, createDataPoint(I3, createDataPoint(I2, createDataPoint(I1, createDataPoint(V_31,
																createDataPoint(V_23, createDataPoint(V_12, 0, 2, "aux lines:\"L1-L2\" lineVolt:\"L1-L2\" ac elec volt magnitude sensor", "V"),
																2, "aux lines:\"L2-L3\" lineVolt:\"L2-L3\" ac elec volt magnitude sensor", "V"), 2,
																"aux lines:\"L3-L1\" lineVolt:\"L3-L1\" ac elec volt magnitude sensor", "V"), 2,
																"aux phase:\"A\" lineCurrent:\"L1\" ac elec current magnitude sensor", "A"), 2,
																"aux phase:\"B\" lineCurrent:\"L2\" ac elec current magnitude sensor", "A"), 2,
																"aux phase:\"C\" lineCurrent:\"L3\" ac elec current magnitude sensor", "A"), 2,
																"aux phase:\"A\" phasePf:\"L1\" ac elec pf sensor", null), 2,
																"aux phase:\"B\" phasePf:\"L2\" ac elec pf sensor", null), 2,
																"aux phase:\"C\" phasePf:\"L3\" ac elec pf sensor", null), 2, "total active ac elec power sensor threePhase " + getConsumptionHisTags(), null),
																2, "aux total reactive ac elec power sensor threePhase", null), 2,
																"aux total apparent ac elec power sensor threePhase", null), 2, "aux total pf ac elec sensor threePhase", null), 2,
																"total positive active ac elec energy sensor threePhase " + getConsumptionHisTags(), null), 2,
																"aux total positive reactive ac elec energy sensor threePhase", null), 2,
																"aux total positive apparent energy elec sensor threePhase", null), 2,
																"total negative active ac elec energy sensor threePhase " + getConsumptionHisTags(), null), 2,
																"aux total negative reactive ac elec energy sensor threePhase", null), 2,
																"aux total negative apparent energy elec sensor threePhase", null), 2,
																"aux phase:\"A\" phasePower:\"L1\" active ac elec power sensor", null), 2,
																"aux phase:\"B\" phasePower:\"L2\" active ac elec power sensor", null), 2,
																"aux phase:\"C\" phasePower:\"L3\" active ac elec power sensor", null), 2,
																"aux tariff:\"T1\" positive active ac elec energy sensor threePhase", null), 2,
																"aux tariff:\"T1\" positive reactive ac elec energy sensor threePhase", null), 2,
																"aux tariff:\"T1\" positive apparent energy elec sensor threePhase", null), 2,
																"aux tariff:\"T1\" negative active ac elec energy sensor threePhase", null), 2,
																"aux tariff:\"T1\" negative reactive ac elec energy sensor threePhase", null), 2,
																"aux tariff:\"T1\" negative apparent energy elec sensor threePhase", null), 2,
																"aux tariff:\"T2\" positive active ac elec energy sensor threePhase", null), 2,
																"aux tariff:\"T2\" positive reactive ac elec energy sensor threePhase", null), 2,
																"aux tariff:\"T2\" positive apparent energy elec sensor threePhase", null), 2,
																"aux tariff:\"T2\" negative active ac elec energy sensor threePhase", null), 2,
																"aux tariff:\"T2\" reactive ac elec energy sensor threePhase", null), 2,
																"aux tariff:\"T2\" apparent energy elec sensor threePhase", null);

		// Dereferences every slot, so each index from 0 to NUM_MEASURES - 1 must have been created
		// above or this throws a NullPointerException.
		for (int i = 0; i < m_data.length; i++) {
			m_data[i].reset();
		}
	}

	/**
	 * Marks all twelve tariff points (indices 22-33) unavailable. It needs m_data to be populated,
	 * so it can only be called after initData.
	 */
	protected void setTariffDataUnavailable() {
		m_data[POS_ACTIVE_ENERGY_T1].setUnavailable();
		m_data[POS_REACTIVE_ENERGY_T1].setUnavailable();
		m_data[POS_APPARENT_ENERGY_T1].setUnavailable();
		m_data[NEG_ACTIVE_ENERGY_T1].setUnavailable();
		m_data[NEG_REACTIVE_ENERGY_T1].setUnavailable();
		m_data[NEG_APPARENT_ENERGY_T1].setUnavailable();
		m_data[POS_ACTIVE_ENERGY_T2].setUnavailable();
		m_data[POS_REACTIVE_ENERGY_T2].setUnavailable();
		m_data[POS_APPARENT_ENERGY_T2].setUnavailable();
		m_data[NEG_ACTIVE_ENERGY_T2].setUnavailable();
		m_data[NEG_REACTIVE_ENERGY_T2].setUnavailable();
		m_data[NEG_APPARENT_ENERGY_T2].setUnavailable();
	}

	/**
	 * Returns cloud data.
	 * 
	 * @return Array of cloud data
	 */
	@Override
	public String[] getCloudData() {
		// The fixed positions form the exported layout: slots 0-15 match indices 0-15, and slots
		// 16-18 carry P1-P3 (indices 19-21). Negative energies and all tariff values are not
		// exported.
		String[] result = new String[19];
		result[0] = get(V_12, -1);
		result[1] = get(V_23, -1);
		result[2] = get(V_31, -1);
		result[3] = get(I1, -1);
		result[4] = get(I2, -1);
		result[5] = get(I3, -1);
		result[6] = get(PF1, -1);
		result[7] = get(PF2, -1);
		result[8] = get(PF3, -1);
		result[9] = get(P, -1);
		result[10] = get(Q, -1);
		result[11] = get(S, -1);
		result[12] = get(PF, -1);
		result[13] = get(POS_ACTIVE_ENERGY, -1);
		result[14] = get(POS_REACTIVE_ENERGY, -1);
		result[15] = get(POS_APPARENT_ENERGY, -1);
		result[16] = get(P1, -1);
		result[17] = get(P2, -1);
		result[18] = get(P3, -1);

		return result;
	}

	/**
	 * Returns data unit.
	 * 
	 * @param index
	 *            Index of measured quantity
	 * @return Unit of measured quantity
	 */
	@Override
	public String getMeasureUnit(int index) {
		// A negative index passes this check but matches no case, so it also yields an empty
		// string.
		if (index < NUM_MEASURES) {
			String resType = "";
			switch (index) {
			case V_12:
			case V_23:
			case V_31:
				resType = Messages.getString("MEASURE.def_V");
				break;
			case I1:
			case I2:
			case I3:
				resType = Messages.getString("MEASURE.def_I");
				break;
			case PF1:
			case PF2:
			case PF3:
			// Power factor has no unit, so these cases return an empty string rather than a
			// Messages lookup.
			case PF:
				resType = "";
				break;
			case P:
				resType = Messages.getString("MEASURE.def_W");
				break;
			case Q:
				resType = Messages.getString("MEASURE.def_var");
				break;
			case S:
				resType = Messages.getString("MEASURE.def_VA");
				break;
			// Energy units are grouped by kind across total, T1 and T2. For example, index 22
			// (POS_ACTIVE_ENERGY_T1) resolves through the "MEASURE.def_kWh" key.
			case POS_ACTIVE_ENERGY:
			case NEG_ACTIVE_ENERGY:
			case POS_ACTIVE_ENERGY_T1:
			case NEG_ACTIVE_ENERGY_T1:
			case POS_ACTIVE_ENERGY_T2:
			case NEG_ACTIVE_ENERGY_T2:
				resType = Messages.getString("MEASURE.def_kWh");
				break;
			case POS_REACTIVE_ENERGY:
			case NEG_REACTIVE_ENERGY:
			case POS_REACTIVE_ENERGY_T1:
			case NEG_REACTIVE_ENERGY_T1:
			case POS_REACTIVE_ENERGY_T2:
			case NEG_REACTIVE_ENERGY_T2:
				resType = Messages.getString("MEASURE.def_kvarh");
				break;
			case POS_APPARENT_ENERGY:
			case NEG_APPARENT_ENERGY:
			case POS_APPARENT_ENERGY_T1:
			case NEG_APPARENT_ENERGY_T1:
			case POS_APPARENT_ENERGY_T2:
			case NEG_APPARENT_ENERGY_T2:
				resType = Messages.getString("MEASURE.def_kVAh");
				break;
			// Per-phase active power uses the same watt key as total active power P.
			case P1:
			case P2:
			case P3:
				resType = Messages.getString("MEASURE.def_W");
			}
			return resType;

		}

		return ""; // invalid data index
	}

	/**
	 * Returns data name.
	 * 
	 * @param index
	 *            Index of measured quantity
	 * @return Concrete measured quantity name
	 */
	@Override
	protected String getDataName(int index) {
		String l_name = null;

		// Per-phase names are derived by offset from the group's first index. For example, I2 is 4
		// and gives 4 - 3 + 1 = 2, which formats to "currentIntensityL2". Any index outside 0-33
		// gets the empty string from the default case.
		switch (index) {
		case V_12:
			l_name = String.format(DP_NAME_V_Lx_Ly, 1, 2);
			break;
		case V_23:
			l_name = String.format(DP_NAME_V_Lx_Ly, 2, 3);
			break;
		case V_31:
			l_name = String.format(DP_NAME_V_Lx_Ly, 3, 1);
			break;
		case I1:
		case I2:
		case I3:
			l_name = String.format(DP_NAME_I_Lx, (index - I1 + 1));
			break;
		case PF1:
		case PF2:
		case PF3:
			l_name = String.format(DP_NAME_PF_Lx, (index - PF1 + 1));
			break;
		case P:
			l_name = DP_NAME_P_Active_3P;
			break;
		case Q:
			l_name = DP_NAME_P_React_3P;
			break;
		case S:
			l_name = DP_NAME_P_Apparent_3P;
			break;
		case PF:
			l_name = DP_NAME_PF_3P;
			break;
		case POS_ACTIVE_ENERGY:
			l_name = DP_NAME_Energy_Act_Pos_3P;
			break;
		case POS_REACTIVE_ENERGY:
			l_name = DP_NAME_Energy_React_Pos_3P;
			break;
		case POS_APPARENT_ENERGY:
			l_name = DP_NAME_Energy_Apparent_Pos_3P;
			break;
		case NEG_ACTIVE_ENERGY:
			l_name = DP_NAME_Energy_Act_Neg_3P;
			break;
		case NEG_REACTIVE_ENERGY:
			l_name = DP_NAME_Energy_React_Neg_3P;
			break;
		case NEG_APPARENT_ENERGY:
			l_name = DP_NAME_Energy_Apparent_Neg_3P;
			break;
		case P1:
		case P2:
		case P3:
			l_name = String.format(DP_NAME_P_Lx, (index - P1 + 1));
			break;
		case POS_ACTIVE_ENERGY_T1:
			l_name = String.format(DP_NAME_Energy_Act_Pos_T_3P, "T1");
			break;
		case POS_REACTIVE_ENERGY_T1:
			l_name = String.format(DP_NAME_Energy_React_Pos_T_3P, "T1");
			break;
		case POS_APPARENT_ENERGY_T1:
			l_name = String.format(DP_NAME_Energy_Apparent_Pos_T_3P, "T1");
			break;
		case NEG_ACTIVE_ENERGY_T1:
			l_name = String.format(DP_NAME_Energy_Act_Neg_T_3P, "T1");
			break;
		case NEG_REACTIVE_ENERGY_T1:
			l_name = String.format(DP_NAME_Energy_React_Neg_T_3P, "T1");
			break;
		case NEG_APPARENT_ENERGY_T1:
			l_name = String.format(DP_NAME_Energy_Apparent_Neg_T_3P, "T1");
			break;
		case POS_ACTIVE_ENERGY_T2:
			l_name = String.format(DP_NAME_Energy_Act_Pos_T_3P, "T2");
			break;
		case POS_REACTIVE_ENERGY_T2:
			l_name = String.format(DP_NAME_Energy_React_Pos_T_3P, "T2");
			break;
		case POS_APPARENT_ENERGY_T2:
			l_name = String.format(DP_NAME_Energy_Apparent_Pos_T_3P, "T2");
			break;
		case NEG_ACTIVE_ENERGY_T2:
			l_name = String.format(DP_NAME_Energy_Act_Neg_T_3P, "T2");
			break;
		case NEG_REACTIVE_ENERGY_T2:
			l_name = String.format(DP_NAME_Energy_React_Neg_T_3P, "T2");
			break;
		case NEG_APPARENT_ENERGY_T2:
			l_name = String.format(DP_NAME_Energy_Apparent_Neg_T_3P, "T2");
			break;
		default:
			l_name = "";
		}
		return l_name;
	}

	/**
	 * Returns localized data description.
	 * 
	 * @param index
	 *            Index of measured quantity
	 * @return Description of measured quantity
	 */
	@Override
	protected String getDataDescr(int index) {
		String l_descr = null;

		// Follows the same index mapping as getDataName, but the text comes from Messages keys.
		// The dynamic keys receive the phase numbers or the tariff label as arguments, and unknown
		// indices return "".
		switch (index) {
		case V_12:
			l_descr = Messages.getDynamicString("EMR.Desc_V_Lx_Ly", 1, 2);
			break;
		case V_23:
			l_descr = Messages.getDynamicString("EMR.Desc_V_Lx_Ly", 2, 3);
			break;
		case V_31:
			l_descr = Messages.getDynamicString("EMR.Desc_V_Lx_Ly", 3, 1);
			break;
		case I1:
		case I2:
		case I3:
			l_descr = Messages.getDynamicString("EMR.Desc_I_Lx", index - I1 + 1);
			break;
		case PF1:
		case PF2:
		case PF3:
			l_descr = Messages.getDynamicString("EMR.Desc_PF_Lx", index - PF1 + 1);
			break;
		case P:
			l_descr = Messages.getString("EMR.Desc_P_Active_3P");
			break;
		case Q:
			l_descr = Messages.getString("EMR.Desc_P_React_3P");
			break;
		case S:
			l_descr = Messages.getString("EMR.Desc_P_Apparent_3P");
			break;
		case PF:
			l_descr = Messages.getString("EMR.Desc_PF_3P");
			break;
		case POS_ACTIVE_ENERGY:
			l_descr = Messages.getString("EMR.Desc_Energy_Act_Pos_3P");
			break;
		case POS_REACTIVE_ENERGY:
			l_descr = Messages.getString("EMR.Desc_Energy_React_Pos_3P");
			break;
		case POS_APPARENT_ENERGY:
			l_descr = Messages.getString("EMR.Desc_Energy_Apparent_Pos_3P");
			break;
		case NEG_ACTIVE_ENERGY:
			l_descr = Messages.getString("EMR.Desc_Energy_Act_Neg_3P");
			break;
		case NEG_REACTIVE_ENERGY:
			l_descr = Messages.getString("EMR.Desc_Energy_React_Neg_3P");
			break;
		case NEG_APPARENT_ENERGY:
			l_descr = Messages.getString("EMR.Desc_Energy_Apparent_Neg_3P");
			break;
		case P1:
		case P2:
		case P3:
			l_descr = Messages.getDynamicString("EMR.Desc_P_Lx", index - P1 + 1);
			break;
		case POS_ACTIVE_ENERGY_T1:
			l_descr = Messages.getDynamicString("EMR.Desc_Energy_Act_Pos_T_3P", "T1");
			break;
		case POS_REACTIVE_ENERGY_T1:
			l_descr = Messages.getDynamicString("EMR.Desc_Energy_React_Pos_T_3P", "T1");
			break;
		case POS_APPARENT_ENERGY_T1:
			l_descr = Messages.getDynamicString("EMR.Desc_Energy_Apparent_Pos_T_3P", "T1");
			break;
		case NEG_ACTIVE_ENERGY_T1:
			l_descr = Messages.getDynamicString("EMR.Desc_Energy_Act_Neg_T_3P", "T1");
			break;
		case NEG_REACTIVE_ENERGY_T1:
			l_descr = Messages.getDynamicString("EMR.Desc_Energy_React_Neg_T_3P", "T1");
			break;
		case NEG_APPARENT_ENERGY_T1:
			l_descr = Messages.getDynamicString("EMR.Desc_Energy_Apparent_Neg_T_3P", "T1");
			break;
		case POS_ACTIVE_ENERGY_T2:
			l_descr = Messages.getDynamicString("EMR.Desc_Energy_Act_Pos_T_3P", "T2");
			break;
		case POS_REACTIVE_ENERGY_T2:
			l_descr = Messages.getDynamicString("EMR.Desc_Energy_React_Pos_T_3P", "T2");
			break;
		case POS_APPARENT_ENERGY_T2:
			l_descr = Messages.getDynamicString("EMR.Desc_Energy_Apparent_Pos_T_3P", "T2");
			break;
		case NEG_ACTIVE_ENERGY_T2:
			l_descr = Messages.getDynamicString("EMR.Desc_Energy_Act_Neg_T_3P", "T2");
			break;
		case NEG_REACTIVE_ENERGY_T2:
			l_descr = Messages.getDynamicString("EMR.Desc_Energy_React_Neg_T_3P", "T2");
			break;
		case NEG_APPARENT_ENERGY_T2:
			l_descr = Messages.getDynamicString("EMR.Desc_Energy_Apparent_Neg_T_3P", "T2");
			break;
		default:
			l_descr = "";
		}
		return l_descr;
	}

	/**
	 * Gives the base class the fixed DIAGNOSTICS_OFFSET for this meter family.
	 */
	@Override
	protected int getDiagnosticOffset() {
		return DIAGNOSTICS_OFFSET;
	}
}
