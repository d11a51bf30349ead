/*
 * Turns a JsonInput into an org.json JSONObject through one method.
 */
package unnamed;

import org.json.JSONObject;

public interface JsonTransformer {
    JSONObject transform(JsonInput input);
}
