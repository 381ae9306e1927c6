// Stand-in for the shrunk build's coroutine context: elements under their keys.
package a0;

import java.util.HashMap;
import java.util.Map;

public class i_2 {

    private final Map<Object, i_2> elements = new HashMap<>();

    /** An element under the given key; a null key makes an empty context. */
    public i_2(Object key) {
        if (key != null) elements.put(key, this);
    }

    public i_2 g(Object key) {
        return elements.get(key);
    }

    public i_2 d(i_2 other) {
        i_2 joined = new i_2(null);
        joined.elements.putAll(elements);
        joined.elements.putAll(other.elements);
        return joined;
    }
}
