package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * Serial port and the service that runs on it; terminator is "enabled" or "disabled" for the
 * RS485 ports and stays null for the others.
 */
public class PortItem {
    protected String id;
    protected String service;
    protected String terminator;

    /**
     * The no-argument constructor lets Jackson instantiate the class.
     */
    public PortItem(){}

    /**
     * Leaves terminator null; it is set only through setTerminator.
     */
    public PortItem(String id, String service)
    {
        this.id = id;
        this.service = service;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getTerminator() {
        return terminator;
    }

    /**
     * Any string is accepted here; nothing limits it to enabled or disabled.
     */
    public void setTerminator(String terminator) {
        this.terminator = terminator;
    }
}
