/*
 * Declares toJson, which builds a JSONObject from a JsonContext and a boolean.
 */
package unnamed;

import org.json.JSONObject;

public interface JsonSerializable {
    JSONObject toJson(JsonContext context, boolean verbose);
}
