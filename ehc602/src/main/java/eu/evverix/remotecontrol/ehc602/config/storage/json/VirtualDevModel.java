/*
 * Describes one virtual device model as found in virtualdev_db.json or in a driver_ file. It holds
 * an id, category, protocol, physical connection type, driver, default address with its range, a
 * child limit, parent categories, a polling period and tip text. Jackson maps it through the
 * getter and setter pairs, and every property has both.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import java.util.List;

public class VirtualDevModel {

    protected String id;
    protected String category;
    protected String description;
    protected String protocol;
    protected String physicalConnectionType;
    protected String driver;
    /**
     * Primitive ints such as this one read as 0 when the key is absent, while reference fields
     * stay null instead.
     */
    protected int defaultAddress;
    protected AddressRange addressRange;
    protected int maxChilds;
    /**
     * Null when the file has no parentCategories key; getParentCategories() returns this list
     * itself, not a copy.
     */
    protected List<String> parentCategories;
    protected int pollingPeriod;
    protected String tip;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getPhysicalConnectionType() {
        return physicalConnectionType;
    }

    public void setPhysicalConnectionType(String physicalConnectionType) {
        this.physicalConnectionType = physicalConnectionType;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public int getDefaultAddress() {
        return defaultAddress;
    }

    public void setDefaultAddress(int defaultAddress) {
        this.defaultAddress = defaultAddress;
    }

    /**
     * Pairs with getProtocol() above, so Jackson reads and writes protocol like the other
     * properties.
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public List<String> getParentCategories() {
        return parentCategories;
    }

    public void setParentCategories(List<String> parentCategories) {
        this.parentCategories = parentCategories;
    }

    public AddressRange getAddressRange() {
        return addressRange;
    }

    public void setAddressRange(AddressRange addressRange) {
        this.addressRange = addressRange;
    }

    public int getMaxChilds() {
        return maxChilds;
    }

    public void setMaxChilds(int maxChilds) {
        this.maxChilds = maxChilds;
    }

    public int getPollingPeriod() {
        return pollingPeriod;
    }

    public void setPollingPeriod(int pollingPeriod) {
        this.pollingPeriod = pollingPeriod;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
