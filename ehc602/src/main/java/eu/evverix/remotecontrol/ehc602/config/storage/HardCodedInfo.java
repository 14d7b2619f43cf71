/*
 * Fixed sizes and bus addresses used across the configuration, several derived by multiplying a
 * per-unit limit by a unit count.
 */
package eu.evverix.remotecontrol.ehc602.config.storage;

public class HardCodedInfo
{
	public final static int SERIAL_NUMBER_SIZE = 12;
	
	/**
	 * The two slave addresses are distinct values, 250 and 251.
	 */
	public final static int YHC_SLAVE_ADDRESS = 250;
	public final static int MDM232_SLAVE_ADDRESS = 251;

	public final static int MAX_NUM_OF_YLC = 20;
	
	public final static int MAX_NUM_OF_PROBES_CONC = 5;
	public final static int MAX_NUM_OF_PROBES_PER_CONC = 40;
	/**
	 * 5 units times 40 per unit gives 200.
	 */
	public final static int MAX_NUM_OF_PROBES = MAX_NUM_OF_PROBES_CONC * MAX_NUM_OF_PROBES_PER_CONC;
	
	public final static int MAX_NUM_OF_GSP = 10;
	public final static int MAX_NUM_OF_EMR = 30;
	/**
	 * The LIMIT value, 50, is higher than the MAX value, 30.
	 */
	public final static int LIMIT_NUM_OF_EMR = 50;
	
	public final static int MAX_NUM_OF_BRIDGES_CONC = 3;
	public final static int MAX_NUM_OF_BRIDGES_PER_CONC = 32;
	/**
	 * 3 times 32 gives 96.
	 */
	public final static int MAX_NUM_OF_BRIDGES = MAX_NUM_OF_BRIDGES_CONC * MAX_NUM_OF_BRIDGES_PER_CONC;
	
	public final static int MAX_NUM_OF_MBUS_GTW = 5;
	public final static int MAX_NUM_OF_HEAT_METER = 40;
	
	public final static int MAX_NUM_OF_EXP_MODULES = 10;
	public final static int LIMIT_NUM_OF_EXP_MODULES = 15;
	
	public final static int MAX_NUM_OF_CO2_SENSORS = 30;
	
	public final static int MAX_NUM_OF_PRESS_SENSORS = 30;
	
	public final static int MAX_NUM_OF_UPX798 = 5;
	public final static int MAX_NUM_OF_AP_PER_UPX798 = 9;
	/**
	 * 9 per unit times 5 units gives 45.
	 */
	public final static int MAX_NUM_OF_AP = MAX_NUM_OF_AP_PER_UPX798 * MAX_NUM_OF_UPX798;
	public final static int MAX_NUM_OF_EP_PER_AP = 20;
	
	public final static int TAW_NUM_DAILY_PROGRAMS = 9;
	public final static int TAW_NUM_WEEKLY_PROGRAMS = 3;	
}
