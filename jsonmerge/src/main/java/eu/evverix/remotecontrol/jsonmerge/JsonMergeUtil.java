package eu.evverix.remotecontrol.jsonmerge;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class JsonMergeUtil {

    /**
     * Lays the settings kept in the old file over the new file and writes the result into the new file.
     * Both files are read before anything is written, so an error leaves the new file as it was.
     */
    public static void mergeJsonsFiles(File jsonNew, File jsonOld) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode newNode = mapper.readTree(jsonNew);
        JsonNode oldNode = mapper.readTree(jsonOld);
        if (newNode == null || oldNode == null) {
            throw new IOException("Empty JSON file");
        }
        JsonNode merged = merge(newNode, oldNode);
        mapper.writerWithDefaultPrettyPrinter().writeValue(jsonNew, merged);
    }

    private static JsonNode merge(JsonNode newNode, JsonNode oldNode) {
        // Arrays and scalars are not merged element by element: the old value replaces the new one
        // whole, so an old one-entry list drops the new file's extra entries.
        if (!newNode.isObject() || !oldNode.isObject()) {
            return oldNode;
        }
        // Merges into the new tree in place; the returned node is that same tree.
        ObjectNode result = (ObjectNode) newNode;
        Iterator<Map.Entry<String, JsonNode>> fields = oldNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode newValue = result.get(field.getKey());
            // Keys found only in the new file stay, keys only in the old file are added, and keys
            // in both recurse.
            result.set(field.getKey(), newValue == null ? field.getValue() : merge(newValue, field.getValue()));
        }
        return result;
    }
}
