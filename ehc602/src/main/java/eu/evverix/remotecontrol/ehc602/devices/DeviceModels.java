/*
 * Holds the shared constants that identify devices: integer category codes, each paired with a
 * short category string, integer model numbers, and string model identifiers. The single method,
 * getCategoryByDescr, turns a category string back into its integer code by exact comparison. It
 * returns CATEGORY_NONE when no string matches. Model integers repeat across device families, so a
 * model number only has meaning together with its family.
 */
package eu.evverix.remotecontrol.ehc602.devices;

/**
 * Class containing common device databases and descriptions (to which devices are mapped)
 */
public class DeviceModels {

	//Device categories
	public static final int CATEGORY_NONE = -1;
	/**
	 * Category codes are plain ints. getCategoryByDescr returns them, and CATEGORY_NONE (-1) means
	 * no match.
	 */
	public static final int CATEGORY_BUS = 0;
	public static final int CATEGORY_EMR_THREE_PHASE = 1;
	public static final int CATEGORY_EMR_MONO_PHASE = 2;
	public static final int CATEGORY_PULSE_COUNTER = 3;
	public static final int CATEGORY_HEAT_METER = 4;
	public static final int CATEGORY_EXPANSION_MODULE = 5;
	public static final int CATEGORY_MBUS_GATEWAY = 6;
	public static final int CATEGORY_RADIO_SENSOR_CONCENTRATOR = 7;
	public static final int CATEGORY_RADIO_SENSOR = 8;
	public static final int CATEGORY_RADIO_BRIDGE_CONCENTRATOR = 9;
	public static final int CATEGORY_RADIO_BRIDGE = 10;
	public static final int CATEGORY_MODBUS_SENSOR = 11;
	public static final int CATEGORY_CBUS_DEVICES = 12;
	public static final int CATEGORY_ACTUATOR = 13;
	/**
	 * The codes are not a dense range: they run 0 to 14, then skip to 20 and 21.
	 */
	public static final int CATEGORY_RFG = 14; //RFG device
	public static final int CATEGORY_YLC = 20;
	public static final int CATEGORY_REMOTE_DEVICES = 21;
	
	/**
	 * Each CATEGORY_DESCR_* string pairs with the CATEGORY_* int of the same suffix, and
	 * getCategoryByDescr compares these strings case-sensitively.
	 */
	public static final String CATEGORY_DESCR_BUS = "bus";
	public static final String CATEGORY_DESCR_EMR_THREE_PHASE = "emr3";
	public static final String CATEGORY_DESCR_EMR_MONO_PHASE = "emr1";
	public static final String CATEGORY_DESCR_PULSE_COUNTER = "gsp";
	public static final String CATEGORY_DESCR_HEAT_METER = "hmr";
	public static final String CATEGORY_DESCR_EXPANSION_MODULE = "exp";
	public static final String CATEGORY_DESCR_MBUS_GATEWAY = "mbusgtw";
	public static final String CATEGORY_DESCR_RADIO_SENSOR_CONCENTRATOR = "csw";
	public static final String CATEGORY_DESCR_RADIO_SENSOR = "sensor";
	public static final String CATEGORY_DESCR_RADIO_BRIDGE_CONCENTRATOR = "brgc";
	public static final String CATEGORY_DESCR_RADIO_BRIDGE = "bridge";
	public static final String CATEGORY_DESCR_MODBUS_SENSOR = "mdbsensor";
	public static final String CATEGORY_DESCR_CBUS_DEVICES = "cbusdev";
	public static final String CATEGORY_DESCR_ACTUATOR = "act";
	public static final String CATEGORY_DESCR_RFG = "rfg"; //RFG device interface
	public static final String CATEGORY_DESCR_REMOTE_DEVICES = "remotedev";
	/**
	 * getCategoryByDescr does not test this string, so passing "ylc" returns CATEGORY_NONE rather
	 * than CATEGORY_YLC.
	 */
	public static final String CATEGORY_DESCR_YLC = "ylc";
	
	//Device models
	public static final int ID_INVALID = -1;
	
	/**
	 * YLC model constants
	 */
	public static final int MODEL_YLC_740 = 0;
	/**
	 * YLC model numbers start at 0 and run consecutively in the same order as the ID_YLC_* values.
	 */
	public static final int MODEL_YLC_780 = 1;
	public static final int MODEL_YLC_880 = 2;
	
	/**
	 * Because both sequences are consecutive, subtracting ID_YLC_740 from an ID gives its model
	 * number; for example, 5122 - 5120 = 2, which is MODEL_YLC_880.
	 */
	public static final int ID_YLC_740 = 5120;
	public static final int ID_YLC_780 = 5121;
	public static final int ID_YLC_880 = 5122;
	
	/**
	 * Bus constants
	 */
	public static final String ID_BUS_RS485 = "rs485";
	/**
	 * Bus types are named by strings, unlike categories, so they are compared with equals rather
	 * than ==.
	 */
	public static final String ID_BUS_MBUS = "mbus";
	public static final String ID_BUS_CBUS = "cbus";
	public static final String ID_BUS_ETH = "eth";

	/**
	 * Electrex devices
	 */
	public static final String ID_ELECTREX_ATTO_D4 = "attod4";
	/**
	 * IME devices
	 */
	public static final String ID_IME_NEMO_D4_LE_TF = "mfd448";
	/**
	 * Two separate identifiers for one device family; since the strings differ, each can select
	 * its own register map.
	 */
	public static final String ID_IME_CONTO_D4_PT_MID = "mfd548v1";
	public static final String ID_IME_CONTO_D4_PT_MID_NEW = "mfd548v2";
	public static final String ID_IME_NEMO_D4_L_PLUS = "nemod4plus";
	public static final String ID_IME_CONTO_D4_PD_MID = "contod4pd";
	
	public static final String ID_IME_NEMO_D4_EC = "mfd418"; //!< Nemo D4-EC
	public static final String ID_IME_NEMO_D4_LE_MF = "mfd428"; //!< Nemo D4-LE-MF
	
	public static final String ID_IME_CONTO_D2_MID = "contod2v1";
	public static final String ID_IME_CONTO_D2_OLD = "contod2v2";
	
	
	/**
	 * Schneider Electric
	 */
	public static final String ID_SCHNEIDER_IEM_3x55 = "iem3x55";
	public static final String ID_SCHNEIDER_IEM_2055 = "iem2055";
	/**
	 *  GSP devices
	 */
	public static final String ID_GSP_485 = "gsp485";
	
	/**
	 * IEF devices
	 */
	public static final String ID_EVVERIX_IEF176 = "ief176";
	public static final String ID_EVVERIX_IEF276 = "ief276";
	
	
	/**
	 * IEM devices
	 */
	public static final String ID_EVVERIX_IEM277 = "iem277";
	
	/**
	 * Sensors
	 */
	public static final String ID_SENSOR_STT868 = "stt868";
	/**
	 * The radio sensor identifiers all share one naming style: a letter code followed by digits.
	 */
	public static final String ID_SENSOR_STU868 = "stu868";
	public static final String ID_SENSOR_THP868 = "thp868";
	public static final String ID_SENSOR_PCP868 = "pcp868";
	public static final String ID_SENSOR_COP868 = "cop868";
	
	public static final String ID_SENSOR_ATR868 = "atr868";
	
	public static final String ID_SENSOR_ESE00015 = "ese00015";
	public static final String ID_SENSOR_ESE0C015 = "ese0c015";
	
	/**
	 * Resi+ devices
	 */
	public static final String ID_RESI_MBUS_MODBUS_OLD = "cdpv1";
	/**
	 * Like the IME pair above, the v1 and v2 suffixes keep the two variants distinct as strings.
	 */
	public static final String ID_RESI_MBUS_MODBUS = "cdpv2";
	
	public static final String ID_CMC_GATEWAY = "cmc42x";
	public static final String ID_STD_MBUS_HEAT_METER = "stdmbusmeter"; //!< Standard MBUS heat meter
	public static final String ID_CMC_METER = "cmcmeter";
	
	/**
	 * ISOIL IFX F100
	 */
	public static final String ID_ISOIL_IFX_F100 = "ifxf100";
	
	/**
	 * CO2 sensor devices
	 */
	public static final String ID_EH_ENGYCALRH33 = "engycalrh33";
	public static final String ID_SENSUS_POLLUSTAT = "pollustat";
	
	/**
	 * Two short identifiers that differ only in their first letter, so any comparison must use the
	 * full string.
	 */
	public static final String ID_EVVERIX_UHF = "uhf";
	public static final String ID_EVVERIX_MHF = "mhf";
	
	/**
	 * Energy meters - Kamstrup
	 */
	public static final String ID_KAMSTRUP_MULTICAL_403 = "kam403modbus"; //!< Kamstrup Modbus
	public static final String ID_KAMSTRUP_MULTICAL_403_MBUS = "kam403mbus"; //!< Kamstrup MBUS
	
	/**
	 * Multifluid measuring devices
	 */
	public static final String ID_ISOIL_IFX_M4_E3 = "isofluxm4";
	public static final String ID_ISOIL_IFX_M4_E3_MODBUS = "isofluxm4modbus"; //!< Modbus device
	
	public static final String ID_ISOIL_MV311_MODBUS = "isoilmv311"; //!< MV311 Modbus sensor

	/**
	 *  Pulse energy meters
	 */
	public static final String ID_EVVERIX_PEC442 = "pec442";
	public static final String ID_EVVERIX_ESP442 = "esp442";
	public static final String ID_EVVERIX_EST482 = "est482";
	
	
	//Radio devices
	public static final String ID_EVVERIX_CSW868 = "csw868";
	public static final String ID_ENERBRAIN_RSIOT = "ebrsiot";
	public static final String ID_EVVERIX_BRG868C = "brg868c";
	public static final String ID_EVVERIX_BRG868 = "brg868";
	public static final String ID_EVVERIX_SAC020 = "sac020";
	
	
	/**
	 * Identifiers are stored in lowercase; because comparisons with equals are case-sensitive, a
	 * mixed-case input does not match.
	 */
	public static final String ID_PRODUAL_PEL_M = "produalpelm";
	public static final String ID_RHEASGARD_KLGFVT = "rheasgardklgfvt";
	
	//CBUS devices
	/**
	 * Evverix SAC002 eI/O
	 */
	public static final String ID_EVVERIX_SAC002 = "sac002";
	/**
	 * A separate identifier for the variant with MBUS, so both variants can exist side by side.
	 */
	public static final String ID_EVVERIX_SAC002_MBUS = "sac002mbus"; //!< Version with MBUS
	
	/**
	 * Evverix apartment modules + UPX798 concentrator
	 */
	public static final String ID_UPX_798_APARTMENT = "upxAp";
	public static final String ID_EVVERIX_ACEP = "acep";
	/**
	 * These model numbers reuse 0 and 1, the same values as MODEL_YLC_740 and MODEL_YLC_780, so
	 * the number alone does not tell the families apart.
	 */
	public static final int MODEL_UPX798_C1 = 0;
	public static final int MODEL_UPX798_APARTMENT = 1;
	/**
	 * The concentrator identifier is a string, while its model number above is an int.
	 */
	public static final String ID_UPX_798_C1 = "upx798c1";
	
	/**
	 * RFG devices
	 */
	public static final String ID_EVVERIX_RFG44x = "rfg44x";
	
	
	/**
	 * Get device category ID from String description
	 * @param str device description
	 * @return category constant
	 */
	public static int getCategoryByDescr(String str) {
		// Stays CATEGORY_NONE for any unmatched input, including an empty string.
		int cat = CATEGORY_NONE;
		
		// Calls equals on str, so a null argument throws NullPointerException; callers must pass a
		// non-null string.
		if( str.equals(CATEGORY_DESCR_BUS) ) {
			// All the compared strings are distinct, so at most one branch can match and the order
			// of the tests does not change the result.
			cat = CATEGORY_BUS;
		}else if( str.equals(CATEGORY_DESCR_EMR_THREE_PHASE) ) {
			cat = CATEGORY_EMR_THREE_PHASE;
		}else if( str.equals(CATEGORY_DESCR_EMR_MONO_PHASE) ) {
			cat = CATEGORY_EMR_MONO_PHASE;
		}else if( str.equals(CATEGORY_DESCR_PULSE_COUNTER) ) {
			cat = CATEGORY_PULSE_COUNTER;
		}else if( str.equals(CATEGORY_DESCR_HEAT_METER) ) {
			cat = CATEGORY_HEAT_METER;
		}else if( str.equals(CATEGORY_DESCR_EXPANSION_MODULE) ) {
			cat = CATEGORY_EXPANSION_MODULE;
		}else if( str.equals(CATEGORY_DESCR_MBUS_GATEWAY ) ){
			cat = CATEGORY_MBUS_GATEWAY;
		}else if( str.equals(CATEGORY_DESCR_RADIO_SENSOR_CONCENTRATOR ) ) {
			cat = CATEGORY_RADIO_SENSOR_CONCENTRATOR;
		}else if( str.equals(CATEGORY_DESCR_RADIO_SENSOR ) ) {
			cat = CATEGORY_RADIO_SENSOR;
		}else if( str.equals(CATEGORY_DESCR_RADIO_BRIDGE_CONCENTRATOR ) ) {
			cat = CATEGORY_RADIO_BRIDGE_CONCENTRATOR;
		}else if( str.equals(CATEGORY_DESCR_RADIO_BRIDGE ) ){
			cat = CATEGORY_RADIO_BRIDGE;
		}else if( str.equals(CATEGORY_DESCR_MODBUS_SENSOR ) ) {
			cat = CATEGORY_MODBUS_SENSOR;
		}else if( str.equals(CATEGORY_DESCR_CBUS_DEVICES ) ) {
			cat = CATEGORY_CBUS_DEVICES;
		}else if( str.equals(CATEGORY_DESCR_ACTUATOR ) ) {
			cat = CATEGORY_ACTUATOR;
		}else if( str.equals(CATEGORY_DESCR_REMOTE_DEVICES ) ) {
			// "remotedev" maps to code 21, one of the two codes above the 0 to 14 block.
			cat = CATEGORY_REMOTE_DEVICES;
		}else if( str.equals(CATEGORY_DESCR_RFG ) ) {
			// The RFG string is tested last; it maps to 14.
			cat = CATEGORY_RFG;
		}
		
		// The result is either a CATEGORY_* code or CATEGORY_NONE; this method never throws for
		// non-null input.
		return cat;
	}

}
