/*
 * Pairs a category id with its description as plain strings; both are null until set, and neither
 * is checked.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * Device category of the device database.
 */
public class VirtualDevCategory {

    private String id;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
