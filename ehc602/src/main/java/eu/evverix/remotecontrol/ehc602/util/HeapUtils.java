package eu.evverix.remotecontrol.ehc602.util;

import eu.evverix.remotecontrol.ehc602.log.Logger;

/**
 * Heap usage of the running JVM, written to the log
 */
public class HeapUtils {

    /**
     * 1048576 bytes. Divisions truncate, so 1.9 MB prints as 1.
     */
    private static final long MB = 1024L * 1024L;

    /**
     * Logs used, free, total and max heap in MB; total is the heap currently reserved, max the
     * limit it may grow to (-Xmx).
     */
    public static void printHeapStats() {
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();

        // Used is the reserved heap minus its free part.
        Logger.log("Heap used: " + ((total - free) / MB) + " MB, free: " + (free / MB)
                + " MB, total: " + (total / MB) + " MB, max: " + (runtime.maxMemory() / MB) + " MB");
    }
}
