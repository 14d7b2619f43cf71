/*
 * Defines the 22-slot measure layout for single-phase meters: voltage, current, power factor,
 * active power, and positive and negative active, reactive and apparent energy, both total and for
 * tariffs T1 and T2. initData builds every DataPoint in index order and resets it. The lookup
 * methods map the same index constants to units, data names, localized descriptions and the cloud
 * export list, so changing an index requires changing each switch. Subclasses can call
 * setTariffDataUnavailable after initData to mark the tariff slots unavailable.
 */
package eu.evverix.remotecontrol.ehc602.devices.emr;

import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.DataPoint;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;

import java.util.UUID;

public abstract class GenericEmrSinglePhase extends GenericEmr {

	/**
	 * Equals the highest index constant (21) plus one; m_data is sized from it and getMeasureUnit
	 * uses it as its upper bound.
	 */
	public static final int NUM_MEASURES = 22;

	public static final int V1 = 0;
	public static final int I1 = 1;
	public static final int PF1 = 2;
	public static final int P1 = 3;

	public static final int POS_ACTIVE_ENERGY = 4;
	public static final int POS_REACTIVE_ENERGY = 5;
	public static final int POS_APPARENT_ENERGY = 6;
	public static final int NEG_ACTIVE_ENERGY = 7;
	public static final int NEG_REACTIVE_ENERGY = 8;
	public static final int NEG_APPARENT_ENERGY = 9;

	public static final int POS_ACTIVE_ENERGY_T1 = 10;
	public static final int POS_REACTIVE_ENERGY_T1 = 11;
	public static final int POS_APPARENT_ENERGY_T1 = 12;
	public static final int NEG_ACTIVE_ENERGY_T1 = 13;
	public static final int NEG_REACTIVE_ENERGY_T1 = 14;
	public static final int NEG_APPARENT_ENERGY_T1 = 15;

	public static final int POS_ACTIVE_ENERGY_T2 = 16;
	public static final int POS_REACTIVE_ENERGY_T2 = 17;
	public static final int POS_APPARENT_ENERGY_T2 = 18;
	public static final int NEG_ACTIVE_ENERGY_T2 = 19;
	public static final int NEG_REACTIVE_ENERGY_T2 = 20;
	public static final int NEG_APPARENT_ENERGY_T2 = 21;

	/**
	 * Holds the same value that getDiagnosticOffset returns as a literal, so changing this
	 * constant does not change that method.
	 */
	public static final int DIAGNOSTICS_OFFSET = 44;

	protected static final String DP_NAME_V = "voltage";
	protected static final String DP_NAME_I = "currentIntensity";
	protected static final String DP_NAME_PF = "cosFi";
	protected static final String DP_NAME_P = "activePower";

	protected static final String DP_NAME_ENERGY_ACT_POS = "activePosEnergy";
	protected static final String DP_NAME_ENERGY_REACT_POS = "reactivePosEnergy";
	protected static final String DP_NAME_ENERGY_APPARENT_POS = "apparentPosEnergy";
	protected static final String DP_NAME_ENERGY_ACT_NEG = "activeNegEnergy";
	protected static final String DP_NAME_ENERGY_REACT_NEG = "reactiveNegEnergy";
	protected static final String DP_NAME_ENERGY_APPARENT_NEG = "apparentNegEnergy";

	protected static final String DP_NAME_ENERGY_ACT_POS_T = "activePosEnergy%s";
	protected static final String DP_NAME_ENERGY_REACT_POS_T = "reactivePosEnergy%s";
	protected static final String DP_NAME_ENERGY_APPARENT_POS_T = "apparentPosEnergy%s";
	protected static final String DP_NAME_ENERGY_ACT_NEG_T = "activeNegEnergy%s";
	protected static final String DP_NAME_ENERGY_REACT_NEG_T = "reactiveNegEnergy%s";
	protected static final String DP_NAME_ENERGY_APPARENT_NEG_T = "apparentNegEnergy%s";

	public GenericEmrSinglePhase(int virtualAddress, int address, UUID uuid, String model, int baudrate, int parity, String description, BaseDevice parent) {
		super(virtualAddress, address, uuid, "emr1", model, baudrate, parity, description, parent);
	}

	@Override
	protected void initData() {
		super.initData();
		// Replaces whatever array the parent initData may have set, so the array always has
		// exactly NUM_MEASURES slots.
		m_data = new DataPoint[NUM_MEASURES];

		// Only the innermost call receives pos++; it passes 0 and leaves pos at 1, which is never
		// read again.
		int pos = 0;


		// Java evaluates arguments before it makes a call, so the innermost call for V1 runs first
		// with position 0. Each enclosing call takes the value returned by the call inside it as
		// that same position argument, so the data points are created from V1 out to
		// NEG_APPARENT_ENERGY_T2. The P1 tag and the total positive and negative active energy
		// tags get getConsumptionHisTags appended. Only V1 and I1 pass a unit string, "V" and "A",
		// and all others pass null; every call passes 2.
		createDataPoint(NEG_APPARENT_ENERGY_T2, //
				createDataPoint(NEG_REACTIVE_ENERGY_T2, //
						createDataPoint(NEG_ACTIVE_ENERGY_T2, //
								createDataPoint(POS_APPARENT_ENERGY_T2, //
										createDataPoint(POS_REACTIVE_ENERGY_T2, //
												createDataPoint(POS_ACTIVE_ENERGY_T2, //
														createDataPoint(NEG_APPARENT_ENERGY_T1, //
																createDataPoint(NEG_REACTIVE_ENERGY_T1, //
																		createDataPoint(NEG_ACTIVE_ENERGY_T1, //
																				createDataPoint(POS_APPARENT_ENERGY_T1, //
																						createDataPoint(POS_REACTIVE_ENERGY_T1, //
																								createDataPoint(POS_ACTIVE_ENERGY_T1, //
																										createDataPoint(NEG_APPARENT_ENERGY,//
																												createDataPoint(NEG_REACTIVE_ENERGY,//
																														createDataPoint(NEG_ACTIVE_ENERGY, //
																																createDataPoint(POS_APPARENT_ENERGY,//
																																		createDataPoint(POS_REACTIVE_ENERGY,//
																																				createDataPoint(POS_ACTIVE_ENERGY,//
																																						createDataPoint(P1,//
																																								createDataPoint(PF1,//
																																										createDataPoint(I1,//
																																												createDataPoint(V1,pos++, 2, "ac elec volt magnitude aux sensor",//
																																														"V" //
																																												),//
																																												2,//
																																												"ac elec current magnitude aux sensor",//
																																												"A"//
																																										),//
																																										2,//
																																										"aux total pf ac elec sensor singlePhase",//
																																										null),//
																																								2,//
																																								"aux total active ac elec power sensor singlePhase " + getConsumptionHisTags(),//
																																								null),//
																																						2,//
																																						"total positive active ac elec energy sensor singlePhase " + getConsumptionHisTags(),//
																																						null),//
																																				2,//
																																				"aux total positive reactive ac elec energy sensor singlePhase",//
																																				null),//
																																		2,//
																																		"aux total positive apparent energy elec sensor singlePhase",//
																																		null),//
																																2,//
																																"total negative active ac elec energy sensor singlePhase " + getConsumptionHisTags(),//
																																null),//
																														2,//
																														"aux total negative reactive ac elec energy sensor singlePhase",//
																														null),//
																												2,//
																												"aux total negative apparent energy elec sensor singlePhase",//
																												null),//
																										2,//
																										"aux tariff:\"T1\" positive active ac elec energy sensor singlePhase",//
																										null),//
																								2,//
																								"aux tariff:\"T1\" positive reactive ac elec energy sensor singlePhase",//
																								null),//
																						2,//
																						"aux tariff:\"T1\" positive apparent energy elec sensor singlePhase",//
																						null),//
																				2,//
																				"aux tariff:\"T1\" negative active ac elec energy sensor singlePhase",//
																				null),//
																		2,//
																		"aux tariff:\"T1\" negative reactive ac elec energy sensor singlePhase",//
																		null),//
																2,//
																"aux tariff:\"T1\" negative apparent energy elec sensor singlePhase",//
																null),//
														2,//
														"aux tariff:\"T2\" positive active ac elec energy sensor singlePhase",//
														null),//
												2,//
												"aux tariff:\"T2\" positive reactive ac elec energy sensor singlePhase",//
												null),//
										2,//
										"aux tariff:\"T2\" positive apparent energy elec sensor singlePhase",//
										null),//
								2,//
								"aux tariff:\"T2\" negative active ac elec energy sensor singlePhase",//
								null),//
						2,//
						"aux tariff:\"T2\" negative reactive ac elec energy sensor singlePhase",//
						null),//
				2,//
				"aux tariff:\"T2\" negative apparent energy elec sensor singlePhase",//
				null);

		// Touches every slot, so each index from 0 to 21 must have been filled by the nested calls
		// above; a null slot would throw NullPointerException here.
		for (int i = 0; i < m_data.length; i++)
			m_data[i].reset();
	}

	/**
	 * Marks all twelve T1 and T2 energy slots unavailable and leaves the totals as they are. It
	 * must be called after initData has created m_data.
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

	@Override
	public String[] getCloudData() {
		// Exports only seven values, in fixed order: voltage, current, power factor, active power
		// and the three positive total energies. Negative and tariff energies are not included.
		String[] res = new String[7];
		res[0] = get(V1, -1);
		res[1] = get(I1, -1);
		res[2] = get(PF1, -1);
		res[3] = get(P1, -1);
		res[4] = get(POS_ACTIVE_ENERGY, -1);
		res[5] = get(POS_REACTIVE_ENERGY, -1);
		res[6] = get(POS_APPARENT_ENERGY, -1);
		return res;
	}

	@Override
	public String getMeasureUnit(int idx) {
		// The result defaults to an empty string, so indexes without a unit return "" and not
		// null.
		String unit = "";
		// Indexes of 22 or more skip the switch. Negative indexes match no case, so both return an
		// empty string.
		if (idx < NUM_MEASURES) {
			switch (idx) {
				case V1:
					unit = Messages.getString("MEASURE.def_V");
					break;
				case I1:
					unit = Messages.getString("MEASURE.def_I");
					break;
				case POS_ACTIVE_ENERGY:
				case NEG_ACTIVE_ENERGY:
				case POS_ACTIVE_ENERGY_T1:
				case NEG_ACTIVE_ENERGY_T1:
				case POS_ACTIVE_ENERGY_T2:
				case NEG_ACTIVE_ENERGY_T2:
					unit = Messages.getString("MEASURE.def_kWh");
					break;
				// The power factor has no unit, so it keeps the empty default.
				case PF1:
					break;
				case P1:
					unit = Messages.getString("MEASURE.def_W");
					break;
				case POS_REACTIVE_ENERGY:
				case NEG_REACTIVE_ENERGY:
				case POS_REACTIVE_ENERGY_T1:
				case NEG_REACTIVE_ENERGY_T1:
				case POS_REACTIVE_ENERGY_T2:
				case NEG_REACTIVE_ENERGY_T2:
					unit = Messages.getString("MEASURE.def_kvarh");
					break;
				case POS_APPARENT_ENERGY:
				case NEG_APPARENT_ENERGY:
				case POS_APPARENT_ENERGY_T1:
				case NEG_APPARENT_ENERGY_T1:
				case POS_APPARENT_ENERGY_T2:
				case NEG_APPARENT_ENERGY_T2:
					unit = Messages.getString("MEASURE.def_kVAh");
					break;
			}
		}
		return unit;
	}

	@Override
	protected String getDataName(int idx) {
		String res = null;
		// Total energies use fixed names. Tariff entries insert "T1" or "T2" into a format string,
		// and indexes without a match return an empty string.
		switch (idx) {
			case V1:
				res = DP_NAME_V;
				break;
			case I1:
				res = DP_NAME_I;
				break;
			case PF1:
				res = DP_NAME_PF;
				break;
			case P1:
				res = DP_NAME_P;
				break;
			case POS_ACTIVE_ENERGY:
				res = DP_NAME_ENERGY_ACT_POS;
				break;
			case POS_REACTIVE_ENERGY:
				res = DP_NAME_ENERGY_REACT_POS;
				break;
			case POS_APPARENT_ENERGY:
				res = DP_NAME_ENERGY_APPARENT_POS;
				break;
			case NEG_ACTIVE_ENERGY:
				res = DP_NAME_ENERGY_ACT_NEG;
				break;
			case NEG_REACTIVE_ENERGY:
				res = DP_NAME_ENERGY_REACT_NEG;
				break;
			case NEG_APPARENT_ENERGY:
				res = DP_NAME_ENERGY_APPARENT_NEG;
				break;
			case POS_ACTIVE_ENERGY_T1:
				// For example, the format "activePosEnergy%s" with "T1" produces
				// "activePosEnergyT1".
				res = String.format(DP_NAME_ENERGY_ACT_POS_T, "T1");
				break;
			case POS_REACTIVE_ENERGY_T1:
				res = String.format(DP_NAME_ENERGY_REACT_POS_T, "T1");
				break;
			case POS_APPARENT_ENERGY_T1:
				res = String.format(DP_NAME_ENERGY_APPARENT_POS_T, "T1");
				break;
			case NEG_ACTIVE_ENERGY_T1:
				res = String.format(DP_NAME_ENERGY_ACT_NEG_T, "T1");
				break;
			case NEG_REACTIVE_ENERGY_T1:
				res = String.format(DP_NAME_ENERGY_REACT_NEG_T, "T1");
				break;
			case NEG_APPARENT_ENERGY_T1:
				res = String.format(DP_NAME_ENERGY_APPARENT_NEG_T, "T1");
				break;
			case POS_ACTIVE_ENERGY_T2:
				res = String.format(DP_NAME_ENERGY_ACT_POS_T, "T2");
				break;
			case POS_REACTIVE_ENERGY_T2:
				res = String.format(DP_NAME_ENERGY_REACT_POS_T, "T2");
				break;
			case POS_APPARENT_ENERGY_T2:
				res = String.format(DP_NAME_ENERGY_APPARENT_POS_T, "T2");
				break;
			case NEG_ACTIVE_ENERGY_T2:
				res = String.format(DP_NAME_ENERGY_ACT_NEG_T, "T2");
				break;
			case NEG_REACTIVE_ENERGY_T2:
				res = String.format(DP_NAME_ENERGY_REACT_NEG_T, "T2");
				break;
			case NEG_APPARENT_ENERGY_T2:
				res = String.format(DP_NAME_ENERGY_APPARENT_NEG_T, "T2");
				break;
			default:
				res = "";
		}
		return res;
	}

	@Override
	protected String getDataDescr(int idx) {
		String res = null;
		// Totals look up a fixed message key, and tariff entries pass "T1" or "T2" as the dynamic
		// argument of a shared key. Unknown indexes give "".
		switch (idx) {
			case V1:
				res = Messages.getString("EMR.Desc_V");
				break;
			case I1:
				res = Messages.getString("EMR.Desc_I");
				break;
			case PF1:
				res = Messages.getString("EMR.Desc_PF");
				break;
			case P1:
				res = Messages.getString("EMR.Desc_P");
				break;
			case POS_ACTIVE_ENERGY:
				res = Messages.getString("EMR.Desc_Energy_Act_Pos");
				break;
			case POS_REACTIVE_ENERGY:
				res = Messages.getString("EMR.Desc_Energy_React_Pos");
				break;
			case POS_APPARENT_ENERGY:
				res = Messages.getString("EMR.Desc_Energy_Apparent_Pos");
				break;
			case NEG_ACTIVE_ENERGY:
				res = Messages.getString("EMR.Desc_Energy_Act_Neg");
				break;
			case NEG_REACTIVE_ENERGY:
				res = Messages.getString("EMR.Desc_Energy_React_Neg");
				break;
			case NEG_APPARENT_ENERGY:
				res = Messages.getString("EMR.Desc_Energy_Apparent_Neg");
				break;
			case POS_ACTIVE_ENERGY_T1:
				// The same message key serves both tariffs; only the argument "T1" here or "T2"
				// below distinguishes them.
				res = Messages.getDynamicString("EMR.Desc_Energy_Act_Pos_T", "T1");
				break;
			case POS_REACTIVE_ENERGY_T1:
				res = Messages.getDynamicString("EMR.Desc_Energy_React_Pos_T", "T1");
				break;
			case POS_APPARENT_ENERGY_T1:
				res = Messages.getDynamicString("EMR.Desc_Energy_Apparent_Pos_T", "T1");
				break;
			case NEG_ACTIVE_ENERGY_T1:
				res = Messages.getDynamicString("EMR.Desc_Energy_Act_Neg_T", "T1");
				break;
			case NEG_REACTIVE_ENERGY_T1:
				res = Messages.getDynamicString("EMR.Desc_Energy_React_Neg_T", "T1");
				break;
			case NEG_APPARENT_ENERGY_T1:
				res = Messages.getDynamicString("EMR.Desc_Energy_Apparent_Neg_T", "T1");
				break;
			case POS_ACTIVE_ENERGY_T2:
				res = Messages.getDynamicString("EMR.Desc_Energy_Act_Pos_T", "T2");
				break;
			case POS_REACTIVE_ENERGY_T2:
				res = Messages.getDynamicString("EMR.Desc_Energy_React_Pos_T", "T2");
				break;
			case POS_APPARENT_ENERGY_T2:
				res = Messages.getDynamicString("EMR.Desc_Energy_Apparent_Pos_T", "T2");
				break;
			case NEG_ACTIVE_ENERGY_T2:
				res = Messages.getDynamicString("EMR.Desc_Energy_Act_Neg_T", "T2");
				break;
			case NEG_REACTIVE_ENERGY_T2:
				res = Messages.getDynamicString("EMR.Desc_Energy_React_Neg_T", "T2");
				break;
			case NEG_APPARENT_ENERGY_T2:
				res = Messages.getDynamicString("EMR.Desc_Energy_Apparent_Neg_T", "T2");
				break;
			default:
				res = "";
		}
		return res;
	}

	@Override
	protected int getDiagnosticOffset() {
		// Returns the literal 44, which currently equals DIAGNOSTICS_OFFSET.
		return 44;
	}
}
