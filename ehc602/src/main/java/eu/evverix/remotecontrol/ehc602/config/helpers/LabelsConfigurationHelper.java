/*
 * Keeps labels in LabelProperties as one comma separated entry per numeric id, and turns those
 * entries back into Label objects. setLabel writes an entry and deleteLabel removes one, and both
 * save at once; getLabel parses a single entry. getLabels and getLocalLabels pass every stored key
 * through getLabel, and getLocalLabels leaves out the remote category. A single lazily created
 * instance is shared through get().
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.LabelProperties;
import eu.evverix.remotecontrol.ehc602.devices.DeviceModels;

import java.util.Vector;

public class LabelsConfigurationHelper {

    private static LabelsConfigurationHelper m_instance = null;
    /**
     * Only reported through getNumMaxLabels; setLabel does not check it.
     */
    private static final int MAX_NUM_LABELS = 100;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized LabelsConfigurationHelper get() {
        if (m_instance == null) {
            m_instance = new LabelsConfigurationHelper();
        }
        return m_instance;
    }
    
    protected LabelsConfigurationHelper() {
    }
    
    public int getNumMaxLabels() {
        return MAX_NUM_LABELS;
    }
    
    public Vector<Label> getLabels() {
        Vector<Label> labels = new Vector<Label>();
        for (Object key : LabelProperties.get().getKeys()) {
            // Every key must be a decimal id; any other key throws NumberFormatException here.
            int id = Integer.parseInt(key.toString());
            labels.add(this.getLabel(id));
        }
        return labels;
    }
    
    /**
     * Returns all labels except the remote ones (category 21).
     */
    public Vector<Label> getLocalLabels() {
        Vector<Label> labels = new Vector<Label>();
        for (Object key : LabelProperties.get().getKeys()) {
            int id = Integer.parseInt(key.toString());
            Label label = this.getLabel(id);
            if (label.getCategory() != DeviceModels.CATEGORY_REMOTE_DEVICES) {
                labels.add(label);
            }
        }
        return labels;
    }
    
    public void setLabel(Label label) {
        String key = Integer.toString(label.getId());
        // Fields go in the order getLabel reads them: type, category, device, variable, remoteIp,
        // remoteLabelId, remoteVarDescr, description.
        String value = Integer.toString(label.getType())+","+Integer.toString(label.getCategory())+","+Integer.toString(label.getDevice())+","+Integer.toString(label.getVariable());
        // The description comes last so it may hold commas, because getLabel splits into at most
        // eight parts; a comma in one of the earlier text fields would shift every field after it.
        value += ","+label.getRemoteIp()+","+label.getRemoteLabelId()+","+label.getRemoteVarDescr()+","+label.getDescription();
        LabelProperties.get().set(key, value);
        LabelProperties.get().save();
    }
    
    public void deleteLabel(int labelId) {
        String key = Integer.toString(labelId);
        LabelProperties.get().delete(key);
        LabelProperties.get().save();
    }
    
    /**
     * Parses the stored comma separated label entry; the last two fields are optional.
     */
    public Label getLabel(int labelId) {
        Label label = null;
        String key = Integer.toString(labelId);
        String value = LabelProperties.get().get(key);
        if (value != null) {
            // With the limit, "1,2,3,4,,0,,Hall, left" splits into eight parts, and "Hall, left"
            // is kept whole as the description.
            String valueSplit[] = value.split(",", 8);
            if (valueSplit.length >= 6) {
                int type = Integer.parseInt(valueSplit[0]);
                int category = Integer.parseInt(valueSplit[1]);
                int device = Integer.parseInt(valueSplit[2]);
                int variable = Integer.parseInt(valueSplit[3]);
                String remoteIp = valueSplit[4];
                int remoteLabelId = Integer.parseInt(valueSplit[5]);
                String remoteVarDescr = "";
                String description = "";
                // An entry with six or seven parts leaves both trailing strings empty.
                if (valueSplit.length >= 8) {
                    remoteVarDescr = valueSplit[6];
                    description = valueSplit[7];
                }
                label = Label.create(labelId, type, category, device, variable, description, remoteIp, remoteLabelId, remoteVarDescr);
            }
        }
        return label;
    }
}
