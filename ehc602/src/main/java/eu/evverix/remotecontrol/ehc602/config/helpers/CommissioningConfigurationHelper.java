package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.Product;
import eu.evverix.remotecontrol.ehc602.config.network.CustomMAC;
import eu.evverix.remotecontrol.ehc602.config.network.NetworkUtility;
import eu.evverix.remotecontrol.ehc602.config.storage.json.CommissioningConfiguration;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.CryptoUtils;
import eu.evverix.remotecontrol.ehc602.wifi.WifiUtils;

import java.security.NoSuchAlgorithmException;

/**
 * This class provides the interface to access configuration information saved
 * on gateway standard configuration file
 */
public class CommissioningConfigurationHelper {
    /**
     * SSID is the product name followed by the serial in brackets, e.g. name N and serial 0042
     * give "N [0042]".
     */
    private static final String SSID_NAME_FORMAT = "%s [%s]";

    /**
     * Stores the MAC address and applies it to the given Ethernet interface
     * @param ethInterface Ethernet interface name
     * @param MAC    MAC address under the form XX:XX:XX:XX:XX:XX
     * @return True if operation is successful, false otherwise
     */
    public static boolean setMAC(String ethInterface, String MAC) {
        // The MAC is stored before it is applied, so the stored value changes even when applying
        // it fails.
        CommissioningConfiguration.get().setMacETH1(MAC);
        return(CustomMAC.setMAC(ethInterface, MAC));
    }

    /**
     * Gets MAC
     */
    public static String getMAC(String ethInterface) {
        return NetworkUtility.getMacAddress(ethInterface);
    }

    /**
     * Sets the equipment SN
     */
    public static void setSN(String SN) {
        CommissioningConfiguration.get().setSn(SN);
        // The serial stays stored even if the SSID change fails; the failure is only logged.
        if(!WifiUtils.changeSSID(composeSSID(SN))) {
            Logger.log("Error: WiFi SSID not changed!");
        }
    }

    /**
     * Check and patch if necessary the SSID
     */
    public static void checkPatchSSID() {
        String currSSID = WifiUtils.getSSID();
        String SN = getSN();
        String newSSID = composeSSID(SN);

        // A null current SSID counts as different, so a change is attempted.
        if(currSSID == null || !newSSID.equals(currSSID)) {
            // SSID is different, patch it
            if(!WifiUtils.changeSSID(newSSID)) {
                Logger.log("Error: WiFi SSID not changed!");
            }
            else {
                Logger.log("WiFi changed to: " + newSSID);
            }
        }
    }

    /**
     * Restores the stored Wi-Fi password and the SSID derived from the stored serial. The password
     * change result is not checked.
     */
    public static void ResetWiFiToFabricDefault() {
        String wifiPassword = CommissioningConfigurationHelper.getWifiPassword();
        WifiUtils.changePassword(wifiPassword);

        String SN = getSN();
        String newSSID = composeSSID(SN);
        if (!WifiUtils.changeSSID(newSSID)) {
            Logger.log("Error: WiFi SSID not changed!");
        }
        else {
            Logger.log("WiFi changed to: " + newSSID);
        }
    }

    /**
     * @return Equipment SN
     */
    public static String getSN() {
        return CommissioningConfiguration.get().getSn();
    }

    /**
     * Sets the password for the first login
     */
    public static boolean setInitialPassword(String initPwd) {
        // Steps run in order, each only if the previous one succeeded: login password, network
        // init, Wi-Fi password, then stored configuration. Earlier steps are not undone when a
        // later one fails.
        boolean res = true;

        res = LoginHelper.get().setInitialPassword(initPwd);
        if(res) {
            res = NetworkConfigurationHelper.initNetwork();

            if(res) {
                res = WifiUtils.changePassword(initPwd) ;

                if(res) {
                    CommissioningConfiguration.get().setWifiPassword(initPwd);
                    try {
                        // The Wi-Fi password is kept as given, while the login password is kept as
                        // the output of encryptSHA256.
                        CommissioningConfiguration.get().setPassword(CryptoUtils.encryptSHA256(initPwd));
                    }
                    catch (NoSuchAlgorithmException e) {
                        Logger.logException(e);
                        res = false;
                    }
                }
                else {
                    Logger.log("Error changing wi-fi password!");
                }
            }
        }
        else {
            Logger.log("Error setting initial password");
        }

        return res;
    }

    /**
     * @return The stored Wi-Fi password
     */
    public static String getWifiPassword() {
        return CommissioningConfiguration.get().getWifiPassword();
    }

    private static String composeSSID(String SN) {
        return String.format(SSID_NAME_FORMAT, Product.getName(), SN);
    }
}
