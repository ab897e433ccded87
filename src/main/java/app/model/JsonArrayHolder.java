/*
 * Holds a JSONArray by reference; getArray returns the same instance, so edits to it are shared.
 */
package app.model;

import org.json.JSONArray;

public class JsonArrayHolder {
    public JsonArrayHolder(JSONArray arr) {
        this.array = arr;
    }

    public JSONArray getArray() {
        return array;
    }

    private final JSONArray array;
}
