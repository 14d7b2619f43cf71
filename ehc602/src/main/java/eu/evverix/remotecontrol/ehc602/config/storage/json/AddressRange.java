package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * Lowest and highest bus address a device model accepts.
 */
public class AddressRange {

    /**
     * Both default to 0, and nothing checks that min is at most max.
     */
    private int min;
    private int max;

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
