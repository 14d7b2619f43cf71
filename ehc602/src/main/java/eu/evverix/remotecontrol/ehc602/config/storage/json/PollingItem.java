/*
 * Pairs a category name with its polling period; the no-argument constructor leaves category null
 * and period 0.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

/**
 * Polling period of one device category.
 */
public class PollingItem {
    protected String category;
    /**
     * No unit or range is enforced; zero and negative values are stored as given.
     */
    protected int period;

    public PollingItem(){}

    public PollingItem(String category, int period)
    {
        this.category = category;
        this.period = period;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
