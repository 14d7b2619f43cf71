/*
 * Holds two Wi-Fi settings, a keepalive time kept as text and a persistent flag, with plain
 * accessors; create fills both in one call, while the implicit constructor leaves the time null
 * and the flag false.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

public class WiFiSection
{
    protected String keepaliveTime;
    protected boolean persistentEnabled;

    public String getKeepaliveTime()
    {
        return keepaliveTime;
    }

    public void setKeepaliveTime(String value)
    {
        keepaliveTime = value;
    }

    public boolean isPersistentEnabled()
    {
        return persistentEnabled;
    }

    public void setPersistentEnabled(boolean value)
    {
        persistentEnabled = value;
    }

    public static WiFiSection create(String keepaliveTime, boolean persistentEnabled)
    {
        WiFiSection section = new WiFiSection();
        section.keepaliveTime = keepaliveTime;
        section.persistentEnabled = persistentEnabled;
        return section;
    }
}
