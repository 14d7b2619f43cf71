/*
 * Thin read accessors over the product block of the profile configuration singleton: each call
 * fetches the current profile and returns one field, such as name, id, hostname, update URL,
 * language, timezone or a feature flag.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.json.ProfileConfiguration;

public class ProfileHelper {

    public static String getProductName(){
        return ProfileConfiguration.get().getProduct().getName();
    }

    public static int getProductId(){
        return ProfileConfiguration.get().getProduct().getId();
    }

    public static String getHostname(){
        return ProfileConfiguration.get().getProduct().getHostname();
    }

    public static String getUpdateURL(){ return ProfileConfiguration.get().getProduct().getUpdateURL(); }

    public static boolean isBemsEnabled(){ return ProfileConfiguration.get().getProduct().isBemsEnabled(); }

    public static boolean isWifiPersistent() { return ProfileConfiguration.get().getProduct().isWifiPersistent(); }

    /**
     * The WiFi timeout is passed on as the stored string, not converted to a number.
     */
    public static String getWifiTimeout() {
        return ProfileConfiguration.get().getProduct().getWifiTimeout();
    }

    public static String getLanguage() {
        return ProfileConfiguration.get().getProduct().getLanguage();
    }

    public static String getTimezone() {
        return ProfileConfiguration.get().getProduct().getTimezone();
    }

    public static boolean isHttpsEnabled() { return ProfileConfiguration.get().getProduct().isHttpsEnabled(); }
}
