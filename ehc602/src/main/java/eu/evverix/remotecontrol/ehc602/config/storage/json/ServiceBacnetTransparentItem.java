package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * BACnet transparent service of a port and the agent that serves it; bbmdDefault is one of the
 * ConfigurationDefs.BBMD_DEFAULT_ values, or null until first read.
 */
public class ServiceBacnetTransparentItem {
    /**
     * Port and agent are free text; nothing here checks them against known ports or agents.
     */
    protected String port;
    protected String agent;
    protected String bbmdDefault;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getBbmdDefault() {
        return bbmdDefault;
    }

    public void setBbmdDefault(String bbmdDefault) {
        this.bbmdDefault = bbmdDefault;
    }

    /**
     * Leaves bbmdDefault null, so an item made here stays in the not-yet-read state until
     * setBbmdDefault is called.
     */
    static public ServiceBacnetTransparentItem create(String port, String agent) {
        ServiceBacnetTransparentItem item = new ServiceBacnetTransparentItem();
        item.port = port;
        item.agent = agent;
        return item;
    }
}
