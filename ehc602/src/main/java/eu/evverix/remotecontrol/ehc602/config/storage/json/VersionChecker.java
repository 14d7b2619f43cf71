/*
 * Reads the stored configuration version. Any value other than "v4" is passed to the general,
 * commissioning and services patchers in that order, while "v4" reaches only the general one.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class VersionChecker {

    public static void checkConfigurationFileVersion() {
        String version = GeneralConfiguration.checkVersion();

        if (!version.equals("v4")) {
            GeneralConfiguration.patch(version);
            CommissioningConfiguration.patch(version);
            ServicesConfiguration.patch(version);
        } else {
            GeneralConfiguration.patch(version);
        }
    }
}
