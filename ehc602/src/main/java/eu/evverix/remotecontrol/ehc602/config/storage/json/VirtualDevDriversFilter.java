/*
 * Accepts a name only if it starts with "driver_", e.g. "driver_meter.json" but not
 * "regs_meter.json"; the directory is ignored.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import java.io.File;
import java.io.FilenameFilter;

public class VirtualDevDriversFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return (name.startsWith("driver_"));
    }
}
