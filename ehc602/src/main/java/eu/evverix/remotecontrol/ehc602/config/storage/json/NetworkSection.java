/*
 * Network settings section with a mode string and a list of interfaces. create sets the mode to
 * "bridge" when its flag is true and to "dual" otherwise, and starts with an empty interface list.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import java.util.ArrayList;
import java.util.List;

public class NetworkSection {

    protected String mode;
    protected List<NetworkItem> interfaces;

    public List<NetworkItem> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<NetworkItem> interfaces) {
        this.interfaces = interfaces;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    static public NetworkSection create(boolean bridge) {
        NetworkSection section = new NetworkSection();

        if (bridge) {
            section.mode = "bridge";
        } else {
            section.mode = "dual";
        }

        section.interfaces = new ArrayList<NetworkItem>();
        return section;
    }

    /**
     * Appends to the existing list, so the section must come from create or already carry a list.
     */
    public void addInterface(NetworkItem newInterface) {
        interfaces.add(newInterface);
    }
}
