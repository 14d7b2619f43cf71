package eu.evverix.remotecontrol.ehc602.alarms;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This is a singleton class that manages a list of alarms occurred in the HVAC system.
 */
public class AlarmsList {

    // Instance of the AlarmsList class (Singleton Pattern)
    private static AlarmsList m_instance = null;

    /**
     * Creates and gets the instance of the AlarmsList class.
     *
     * @return The instance of AlarmsList class.
     */
    public static AlarmsList get() {
        // Lazy Initialization
        if (m_instance == null) {
            // This lazy creation is not synchronized, so two threads calling get() at the same
            // time the first time could each create an instance.
            m_instance = new AlarmsList();
        }
        return m_instance;
    }

    /**
     * Vector synchronizes each call, but a sequence of calls such as firstElement then remove is
     * not atomic.
     */
    private Vector<Alarm> m_alarms = null;

    /**
     * Initializes a new instance of this class.
     */
    protected AlarmsList() {
        m_alarms = new Vector<Alarm>();
    }

    /**
     * Adds a new alarm to the list.
     *
     * @param alarm
     *            The new Alarm object to be added.
     */
    public void add(Alarm alarm) {
        m_alarms.add(alarm);
    }

    /**
     * Adds a new alarm, specified by its parameters, to the list.
     *
     * @param device
     *            The identification of the device that originated this alarms.
     * @param code
     *            The code of the alarms.
     * @param description
     *            The description of the occurred alarms.
     */
    public void add(String device, String code, String description) {
        m_alarms.add(new Alarm(device, code, description));
    }

    /**
     * Adds a new alarm, specified by its parameters, to the list. The alarm is considered as the cessation of another, already occurred, alarm.
     *
     * @param device
     *            The identification of the device that originated this alarms.
     * @param code
     *            The code of the alarms.
     * @param description
     *            The description of the occurred alarms.
     */
    public void addCeased(String device, String code, String description) {
        m_alarms.add(new CeasedAlarm(device, code, description));
    }

    /**
     * Gets the number of alarms in the list.
     *
     * @return The number of alarms.
     */
    public int getCount() {
        return m_alarms.size();
    }

    /**
     * Gets the alarm at the specified index in the list.
     *
     * @param index
     *            The index of the alarm to be retrieved.
     * @return The Alarm object at the index, or null if the index is out of range.
     */
    public Alarm getElement(int index) {
        try {
            // elementAt throws ArrayIndexOutOfBoundsException for a negative index or one at or
            // beyond the size, so this returns null in those cases.
            return m_alarms.elementAt(index);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Should not happen
        }
        return null;
    }

    /**
     * Removes a particular alarm from the list.
     *
     * @param index
     *            The index of the alarm to be removed.
     */
    public void removeElement(int index) {
        try {
            // An out-of-range index is ignored and the list is left unchanged.
            m_alarms.removeElementAt(index);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Should not happen
        }
    }

    /**
     * Retrieves and removes the first alarm of te list.
     *
     * @return The first Alarm object in the list.
     * @throws NoSuchElementException
     *             If there are no alarms in the list.
     */
    public Alarm extractFirst() throws NoSuchElementException {
        // Throws NoSuchElementException when the list is empty; run() depends on this to skip a
        // tick with no pending alarm.
        Alarm alarm = m_alarms.firstElement();
        // Removes by equality, and Alarm does not override equals, so this removes this same
        // object, which is the first element.
        m_alarms.remove(alarm);
        return alarm;
    }
}
