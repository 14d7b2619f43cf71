/*
 * Reads and replaces the mail section held by GeneralConfiguration, which LoginHelper uses to send
 * recovery codes.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MailSection;

public class MailConfigurationHelper {
    
    public static MailSection get() {
        return GeneralConfiguration.get().getMail();
    }
    
    public static void set(MailSection mail) {
        GeneralConfiguration.get().setMail(mail);
    }
}
