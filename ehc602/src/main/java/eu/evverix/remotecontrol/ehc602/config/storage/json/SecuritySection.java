/*
 * Security settings section holding a single flag for whether HTTPS is enabled; create builds an
 * instance with that flag already set.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class SecuritySection {

    protected boolean httpsEnabled;

    public boolean isHttpsEnabled() {
        return httpsEnabled;
    }

    public void setHttpsEnabled(boolean httpsEnabled) {
        this.httpsEnabled = httpsEnabled;
    }

    static public SecuritySection create(boolean httpsEnabled) {
        SecuritySection section = new SecuritySection();
        section.httpsEnabled = httpsEnabled;
        return section;
    }
}
