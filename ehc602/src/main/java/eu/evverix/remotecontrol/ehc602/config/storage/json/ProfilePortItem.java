/*
 * One port entry of the product profile: a port id and the name of the service it uses by default,
 * mapped to and from JSON.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class ProfilePortItem {

    protected String id;
    protected String defaultservice;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDefaultservice() {
        return defaultservice;
    }

    public void setDefaultservice(String defaultservice) {
        this.defaultservice = defaultservice;
    }
}
