package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.devices.DeviceModels;

/**
 * Gate label class
 *
 */
public class Label implements Comparable<Label> {
    // Unused data point ID
    public static final int ID_INVALID = -1;

    // Label type
    public static final int TYPE_READ = 0;
    public static final int TYPE_WRITE = 1;

    // Data point attributes
    private int m_id;
    private int m_type;
    private int m_category;
    private int m_device;
    private int m_variable;
    private String m_description = null;

    // Attributes for remotely mapped labels
    private String m_remoteIp = null;
    private int m_remoteLabelId;
    private String m_remoteVarDescr = null;

    /**
     * Creates a new label with given attributes
     * @param id ID
     * @param type Type (read/write)
     * @param category Category
     * @param device Device ID
     * @param variable Variable ID
     * @param description Description
     * @return New label
     */
    public static Label create(int id, int type, int category, int device,
                               int variable, String description,
                               String remoteIp, int remoteLabelId,
                               String remoteVarDescr) {
        Label newLabel = null;

        // Any type other than TYPE_READ is built as a write label, so category, device, variable
        // and all remote fields passed in are dropped.
        if(type == TYPE_READ) {
            // Category 21 identifies remotely mapped labels
            if(category == DeviceModels.CATEGORY_REMOTE_DEVICES) {
                // Remote read labels keep the remote IP, label ID and variable description; device
                // and variable are set to 0.
                newLabel = new Label(id, type, category, remoteIp, remoteLabelId,
                        remoteVarDescr, description);
            }
            else {
                // Local read labels get an empty remote IP and description and ID_INVALID as the
                // remote label ID.
                newLabel = new Label(id, type, category, device, variable, description);
            }
        }
        else {
            newLabel = new Label(id, type, description);
        }

        return newLabel;
    }

    /**
     * Class constructor
     * @param id ID
     * @param type Type (read/write)
     * @param category Category
     * @param device Device ID
     * @param variable Variable ID
     * @param description Description
     */
    public Label(int id, int type, int category, int device, int variable, String description) {
        m_id = id;
        m_type = type;
        m_category = category;
        m_device = device;
        m_variable = variable;
        m_description = description;

        // Empty strings rather than null, so that setLabel's string concatenation stores "" and
        // not the text "null" for these fields.
        m_remoteIp = "";
        m_remoteLabelId = Label.ID_INVALID;
        m_remoteVarDescr = "";
    }

    /**
     * Class constructor for write type
     * @param id ID
     * @param type Type (read/write)
     * @param description Description
     */
    public Label(int id, int type, String description) {
        // Write labels are stored with category ID_INVALID (-1) and device and variable 0.
        this(id, type, Label.ID_INVALID, 0, 0, description);
    }

    /**
     * Class contructor for remote mapped labels
     * @param id ID
     * @param type Type (read/write)
     * @param category Category
     * @param remoteIp IP address
     * @param remoteLabelId Remote label ID
     * @param remoteVarDescr Remote variable description
     * @param description Description
     */
    public Label(int id, int type, int category, String remoteIp,
                 int remoteLabelId, String remoteVarDescr,
                 String description) {
        m_id = id;
        m_type = type;
        m_category = category;
        m_remoteIp = remoteIp;
        m_remoteLabelId = remoteLabelId;
        m_remoteVarDescr = remoteVarDescr;
        m_description = description;

        // Device and variable are unused for remote labels and fixed at 0, matching what setLabel
        // writes for them.
        m_device = 0;
        m_variable = 0;
    }

    /**
     * @return ID
     */
    public int getId() {
        return m_id;
    }

    /**
     * @return Type
     */
    public int getType() {
        return m_type;
    }

    /**
     * @return Category
     */
    public int getCategory() {
        return m_category;
    }

    /**
     * @return Device
     */
    public int getDevice() {
        return m_device;
    }

    /**
     * @return Remote IP address
     */
    public String getRemoteIp() { return m_remoteIp; }

    /**
     * @return Remote label ID
     */
    public int getRemoteLabelId() {
        return m_remoteLabelId;
    }

    /**
     * @return Remote variable description
     */
    public String getRemoteVarDescr() {
        return m_remoteVarDescr;
    }

    /**
     * @return Variable
     */
    public int getVariable() {
        return m_variable;
    }

    /**
     * @return Description
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * For this class to implement Comparable interface
     * @param another Other instance of Label, compared against this one
     * @return int <0 if object comparing is less than the compared object
     *             =0 if object comparing has same serial number of its compared object
     *             >0 if object comparing is bigger than the compared object
     */
    public int compareTo(Label another) {
        // Orders labels by ID ascending. Labels with equal IDs compare as equal whatever their
        // other fields hold.
        return this.getId() - another.getId();
    }
}
