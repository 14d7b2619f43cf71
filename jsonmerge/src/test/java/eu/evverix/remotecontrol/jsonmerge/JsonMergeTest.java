/*
 * Runs the merge entry point on two temporary JSON files, new path first and old second, then
 * checks what the new file holds afterwards.
 */
package eu.evverix.remotecontrol.jsonmerge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

class JsonMergeTest {

    @TempDir
    Path dir;

    @Test
    void oldSettingsAreLaidOverTheNewFile() throws Exception {
        Path newFile = Files.writeString(dir.resolve("new.json"),
                "{\"version\":2,\"net\":{\"ip\":\"10.0.0.1\",\"mask\":\"255.0.0.0\",\"dns\":[\"1.1.1.1\",\"2.2.2.2\"]},\"added\":true}");
        // Kept as a string so the old file can be compared byte for byte afterwards.
        String old = "{\"version\":1,\"net\":{\"ip\":\"127.0.0.2\",\"dns\":[\"9.9.9.9\"]},\"kept\":\"x\"}";
        Path oldFile = Files.writeString(dir.resolve("old.json"), old);

        JsonMerge.main(new String[] { newFile.toString(), oldFile.toString() });

        ObjectMapper mapper = new ObjectMapper();
        // Old values win and nested objects merge key by key, but arrays are replaced whole: dns
        // keeps only the old entry, while mask, missing from the old net object, stays.
        assertEquals(mapper.readTree("{\"version\":1,\"net\":{\"ip\":\"127.0.0.2\",\"mask\":\"255.0.0.0\",\"dns\":[\"9.9.9.9\"]},"
                + "\"added\":true,\"kept\":\"x\"}"), mapper.readTree(newFile.toFile()));
        // The old file is only read, never rewritten.
        assertEquals(old, Files.readString(oldFile));
    }

    @Test
    void malformedOldFileLeavesTheNewFileUnchanged() throws Exception {
        String content = "{\"a\":1}";
        Path newFile = Files.writeString(dir.resolve("new.json"), content);
        // Truncated JSON, so reading the old file fails before the new file is written.
        Path oldFile = Files.writeString(dir.resolve("old.json"), "{\"a\":");

        JsonMerge.main(new String[] { newFile.toString(), oldFile.toString() });

        assertEquals(content, Files.readString(newFile));
    }
}
