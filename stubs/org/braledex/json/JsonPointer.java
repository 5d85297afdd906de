// Stand-in for the outside JSON library's pointer, which no registry serves.
package org.braledex.json;

/**
 * A path of object member names into a JSON value.
 */
public final class JsonPointer {

    final String[] path;

    /**
     * @param path the member names, outermost first
     */
    public JsonPointer(String[] path) {
        this.path = path.clone();
    }
}
