/*
 * Command-line entry point: passes two JSON file paths, new then old, to
 * JsonMergeUtil.mergeJsonsFiles and prints success or the stack trace.
 */
package eu.evverix.remotecontrol.jsonmerge;

import java.io.File;

public class JsonMerge {
    public static void main(String[] args) {
        // With fewer than two arguments it exits silently, printing nothing.
        if (args.length < 2) return;

        File jsonNew = new File(args[0]);
        File jsonOld = new File(args[1]);

        try {
            JsonMergeUtil.mergeJsonsFiles(jsonNew, jsonOld);
            System.out.println("Files correctly merged!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
