// Stand-in for the outside JSON library's value wrapper, which no registry serves.
package org.braledex.json;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps a JSON value: a map, list, string, number, boolean or null. It reads and changes the wrapped value itself.
 */
public final class JsonValue {

    private final Object object;

    private JsonValue(Object object) {
        this.object = object;
    }

    /**
     * @param object the value to wrap
     * @return the wrapper
     */
    public static JsonValue json(Object object) {
        return new JsonValue(object);
    }

    /**
     * @return a new empty JSON object that keeps its members in order
     */
    public static Map<String, Object> object() {
        return new LinkedHashMap<>();
    }

    /**
     * @return the wrapped value
     */
    public Object getObject() {
        return object;
    }

    /**
     * @return whether the wrapped value is null
     */
    public boolean isNull() {
        return object == null;
    }

    /**
     * @return the wrapped string
     */
    public String asString() {
        return (String) object;
    }

    /**
     * @return the wrapped JSON object
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        return (Map<String, Object>) object;
    }

    /**
     * Puts a member into the wrapped JSON object itself.
     *
     * @param name the member name
     * @param value its value
     * @return this
     */
    public JsonValue put(String name, Object value) {
        asMap().put(name, value);
        return this;
    }

    /**
     * @param pointer the path to the value
     * @return the value there, wrapping null where there is none
     */
    public JsonValue get(JsonPointer pointer) {
        Object value = object;
        for (String name : pointer.path) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
        }
        return json(value);
    }

    /**
     * Removes the value at the path, where there is one.
     *
     * @param pointer the path to the value
     */
    public void remove(JsonPointer pointer) {
        String[] parentPath = Arrays.copyOf(pointer.path, pointer.path.length - 1);
        Object parent = get(new JsonPointer(parentPath)).getObject();
        if (parent instanceof Map) {
            ((Map<?, ?>) parent).remove(pointer.path[pointer.path.length - 1]);
        }
    }
}
