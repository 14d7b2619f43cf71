package eu.evverix.remotecontrol.ehc602.alarms;

/**
 * This class represents a single alarm signal that is received or occurred in the HVAC system.
 */
public class Alarm {

    /**
     * Fields are protected so that subclasses such as CeasedAlarm can set them; m_ceased is the
     * only one changed after construction, and only by CeasedAlarm.
     */
    protected String  m_device;
    protected String  m_code;
    protected String  m_description;
    /**
     * Defaults to a plain alarm; only CeasedAlarm sets this to true, so the flag is decided by the
     * runtime class.
     */
    protected boolean m_ceased = false;

    /**
     * Initializes a new instance of this class.
     *
     * @param device
     *            The identification of the device that originated this alarms.
     * @param code
     *            The code of the alarms.
     * @param description
     *            The description of the occurred alarms.
     */
    public Alarm(String device, String code, String description) {
        // Values are stored as given, with no null check; AlarmLog and the mail subject use them
        // directly, so null appears there as "null".
        m_device = device;
        m_code = code;
        m_description = description;
    }

    /**
     * Gets the identification of the device that originated the alarms.
     *
     * @return The device identification.
     */
    public String getDevice() {
        return m_device;
    }

    /**
     * Gets the code of the alarms.
     *
     * @return The alarms code.
     */
    public String getCode() {
        return m_code;
    }

    /**
     * Gets the description of the alarms.
     *
     * @return The alarms description.
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Gets a value that indicates if this alarm is a single alarm signal (false) or an alarm signal about the cessation of an alarm (true).
     *
     * @return True if the alarm is the cessation of an alarm, false otherwise.
     */
    public boolean isCeased() {
        return m_ceased;
    }
}
