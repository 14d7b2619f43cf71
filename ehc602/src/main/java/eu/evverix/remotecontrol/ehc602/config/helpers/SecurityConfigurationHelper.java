/*
 * Stores security settings in GeneralConfiguration and applies the HTTPS setting by running the
 * web server restart script on a background thread.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.config.storage.json.SecuritySection;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;

import java.io.IOException;
import java.util.List;

public class SecurityConfigurationHelper {
    public static SecuritySection get() {
        return GeneralConfiguration.get().getSecurity();
    }

    /**
     * The section is stored before the script starts, so the stored setting changes even if the
     * script later fails.
     */
    public static void set(SecuritySection securtity) {
        GeneralConfiguration.get().setSecurity(securtity);
        enableHttps(securtity.isHttpsEnabled());
    }

    /**
     * The thread waits one second, runs the script with enable or disable, and logs each output
     * line; errors are only logged, and the caller returns without waiting for the result.
     */
    private static void enableHttps(final boolean enable) {
        Thread t = new Thread() {

            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.logException(e);
                }

                try {
                    List<String> strings = SystemUtils.execSystemCommand(SystemPropertiesHelper.getWebServerRestartScript() + " " + (enable ? "enable" : "disable"));

                    for (String line : strings) {
                        Logger.log(line);
                    }
                } catch (IOException | InterruptedException e) {
                    Logger.logException(e);
                }
            }
        };
        t.start();
    }

}
