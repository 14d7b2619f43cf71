/*
 * A port forwarding rule, identified by a string id, that ties a service name to a source endpoint
 * and a destination endpoint.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class PortForwardingItem {
    /**
     * Has no setter: the one-argument constructor sets it, and the no-argument constructor leaves
     * it null.
     */
    protected String id;
    protected String service;
    protected PortForwardingFromItem from;
    protected PortForwardingToItem to;

    public String getId() {
        return id;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public PortForwardingFromItem getFrom() {
        return from;
    }

    public void setFrom(PortForwardingFromItem from) {
        this.from = from;
    }

    public PortForwardingToItem getTo() {
        return to;
    }

    public void setTo(PortForwardingToItem to) {
        this.to = to;
    }

    public PortForwardingItem(){}

    public PortForwardingItem(String id)
    {
        this.id = id;
    }

}
