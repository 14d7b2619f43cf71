package eu.evverix.remotecontrol.ehc602.alarms;

/**
 * This class represents a single ceased alarm signal in the HVAC system.
 */
public class CeasedAlarm extends Alarm {

    /**
     * Initializes a new instance of this class.
     */
    public CeasedAlarm(String device, String code, String description) {
        super(device, code, description);
        // Set after super(), which leaves it false, so every CeasedAlarm reports isCeased() as
        // true.
        m_ceased = true;
    }
}
