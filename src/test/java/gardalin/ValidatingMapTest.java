/*
 * Checks the String-only maps that EventImpl hands out for its contexts. put and putAll reject
 * anything but String keys and values, and entrySet yields ValidatingMapEntry objects whose UTF-8
 * byte forms and setValue work on the map itself.
 */
package gardalin;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import gardalin.impl.EventImpl;

public class ValidatingMapTest {
    @Test
    public void putAndPutAllTakeOnlyStringKeysAndValues() {
        ValidatingMap map = new EventImpl().getHorizontalContext();
        assertThrows(IllegalArgumentException.class, () -> map.put(null, "v"));
        assertThrows(IllegalArgumentException.class, () -> map.put("k", null));
        assertThrows(IllegalArgumentException.class, () -> map.put(1, "v"));
        assertThrows(IllegalArgumentException.class, () -> map.put("k", 1));

        Map other = new HashMap();
        other.put("a", "1");
        other.put("b", 2);
        // putAll checks entries one at a time, so the map may keep a but never stores the Integer
        // under b.
        assertThrows(IllegalArgumentException.class, () -> map.putAll(other));
        assertNull(map.get("b"));

        other.put("b", "2");
        map.putAll(other);
        assertEquals("2", map.get("b"));
    }

    @Test
    public void entrySetHandsOnKeysAndValuesAsUtf8() {
        ValidatingMap map = new EventImpl().getVerticalContext();
        map.put("city", "Z\u00fcrich \u6771\u4eac");
        // Empty strings are valid keys and values.
        map.put("", "");

        Map<String, String> seen = new HashMap<>();
        for (Object o : map.entrySet()) {
            ValidatingMapEntry entry = (ValidatingMapEntry) o;
            seen.put(new String(entry.getKeyBytes(), StandardCharsets.UTF_8),
                     new String(entry.getValueBytes(), StandardCharsets.UTF_8));
            assertArrayEquals(((String) entry.getValue()).getBytes(StandardCharsets.UTF_8), entry.getValueBytes());
        }
        // Decoding each entry's bytes as UTF-8 rebuilds the map, non-ASCII text included.
        assertEquals(map, seen);

        ValidatingMapEntry first = (ValidatingMapEntry) map.entrySet().iterator().next();
        // setValue validates through the map's put, so 3 is refused before the entry changes,
        // while a String is written back into the map.
        assertThrows(IllegalArgumentException.class, () -> first.setValue(3));
        first.setValue("changed");
        assertEquals("changed", map.get(first.getKey()));
    }
}
