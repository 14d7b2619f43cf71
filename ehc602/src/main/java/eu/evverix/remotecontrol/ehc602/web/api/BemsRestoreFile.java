package eu.evverix.remotecontrol.ehc602.web.api;

/**
 * One project found in a BEMS restore archive. Serialized by Jackson through its public fields;
 * exists is "yes" when a project with the same name is already installed, otherwise "no".
 */
public class BemsRestoreFile {
    /**
     * These field names are the JSON keys of the restore upload reply, so renaming one changes
     * that reply.
     */
    public int id;
    public String name;
    public String exists;
    
    public BemsRestoreFile(int id, String name, String exists) {
        this.id = id;
        this.name = name;
        this.exists = exists;
    }
}
