/*
 * Maps the four known SMTP service names to 0 through 3 in the order checked; any other name gives
 * -1.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

public class SmtpHelper {
    public static int getSmtpService(String service) {
        if (service.equals("climatelcloud"))
            return 0;
        if (service.equals("smtpSSL"))
            return 1;
        if (service.equals("smtpSTARTTLS"))
            return 2;
        if (service.equals("smtpNoAuth"))
            return 3;
        return -1;
    }
}
