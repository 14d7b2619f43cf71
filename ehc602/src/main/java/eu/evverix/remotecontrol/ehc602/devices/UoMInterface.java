/*
 * Holds int codes for units of measure, from UOM_NONE at 0 up to 13; an implementing class can use
 * the constants without a prefix.
 */
package eu.evverix.remotecontrol.ehc602.devices;

public interface UoMInterface
{
	/**
	 * Each code is distinct, so values can be compared with ==.
	 */
	public static final int UOM_NONE = 0;
	
	public static final int UOM_WH = 1;
	public static final int UOM_M3 = 2;
	public static final int UOM_W = 3;
	public static final int UOM_M3H = 4;
	public static final int UOM_C = 5;
	
	public static final int UOM_MWH = 6;
	public static final int UOM_KWH = 7;
	
	public static final int UOM_MW = 8;
	public static final int UOM_KW = 9;
	
	public static final int UOM_CM3 = 10;
	public static final int UOM_CM3H = 11;
	
	public static final int UOM_LH = 12;
	public static final int UOM_L = 13;

}
