package eu.evverix.remotecontrol.ehc602;

import eu.evverix.remotecontrol.ehc602.config.helpers.ProfileHelper;

/**
 * Exposes the product model ids and the software version; product id, name and BEMS support come
 * from the active profile.
 */
public class Product {

	public static final int MODEL_EHC = 10004;
	public static final int MODEL_LENNOX_E_SAVVY = 10005;
	public static final int MODEL_SMARTTRAXX = 10006;
	public static final int MODEL_WHITELABEL = 10007;
	public static final int MODEL_PANASONIC = 10008;
	public static final int MODEL_CLIVET = 10009;
	public static final int MODEL_WISEBUILDING = 10010;
	public static final int MODEL_FINSTACK = 10011;
	
	/**
	 *  Software version numbers
	 */
	private static final int SW_VERSION_MAJOR = 1;
	private static final int SW_VERSION_MINOR = 12;
	private static final int SW_VERSION_BUILD = 3;

	public static int getSwVersionMajor() {
		return SW_VERSION_MAJOR;
	}

	public static int getSwVersionMinor() {
		return SW_VERSION_MINOR;
	}

	public static int getSwVersionBuild() {
		return SW_VERSION_BUILD;
	}

	/**
	 * Returns the SW version registers
	 * @return concatenated SW version numbers for Modbus client
	 */
	public static int getSwVersionForModbus() {
		// Packs major into the high byte and minor into the low byte of one 16-bit register; e.g.
		// 1.12 gives 0x010C = 268. Build is left out, and values above 255 would be truncated.
		return ((Product.getSwVersionMajor() << 8) & 0xFF00) | (Product.getSwVersionMinor() & 0xFF);
	}

	/**
	 * Returns the SW version string for Web
	 * @return SW version numbers for Web (Major.Minor)
	 */
	public static String getSwVersionForWeb() {
		// The web version omits the build number, e.g. "1.12".
		return "" + Product.getSwVersionMajor() + "." + Product.getSwVersionMinor();
	}

	/**
	 * Returns the complete SW version string
	 * @return complete SW version numbers (Major.Minor.Build)
	 */
	public static String getSwVersionComplete() {
		// E.g. "1.12.3".
		return "" + Product.getSwVersionMajor() + "." + Product.getSwVersionMinor() + "." + Product.getSwVersionBuild();
	}

	public static int getId() {
		return ProfileHelper.getProductId();
	}

	public static String getName() {
		return ProfileHelper.getProductName();
	}
	
	public static boolean hasBems() {
		return ProfileHelper.isBemsEnabled();
	}

}
