package gardalin.impl;

import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import gardalin.ValidatingMap;
import gardalin.ValidatingMapEntry;

/**
 * {@link HashMap} that holds only non-null String keys and values, and whose
 * {@code entrySet()} yields {@link ValidatingMapEntry} instances.
 */
public class ValidatingHashMap extends HashMap implements ValidatingMap {
    /**
     * Puts an entry into the map, validating the key and value.
     *
     * @param key The String key of the entry.
     * @param value The String value of the entry.
     * @return The previous value for the key, or null.
     */
    public Object put(Object key, Object value) throws IllegalArgumentException {
        if (!(key instanceof String)) {
            throw new IllegalArgumentException("key is not a String (key == " + key + ")");
        }

        if (!(value instanceof String)) {
            throw new IllegalArgumentException("value is not a String (value == " + value + ")");
        }

        return super.put(key, value);
    }

    /**
     * Puts every entry of the given map, validating each one.
     *
     * @param map The map whose entries are copied.
     */
    public void putAll(Map map) throws IllegalArgumentException {
        for (Object entry : map.entrySet()) {
            put(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
        }
    }

    /**
     * Get the entries of this map.
     *
     * @return A view of the entries, each one a {@link ValidatingMapEntry}.
     */
    public Set entrySet() {
        final Set entries = super.entrySet();

        return new AbstractSet() {
            public Iterator iterator() {
                final Iterator it = entries.iterator();

                return new Iterator() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Object next() {
                        return new Entry((Map.Entry) it.next());
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }

            public int size() {
                return entries.size();
            }
        };
    }

    /**
     * Encodes a String key or value as UTF-8.
     */
    private static byte[] toBytes(Object string) {
        try {
            return ((String) string).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * An entry of this map, whose setValue is validated and applied to the map.
     */
    private class Entry extends AbstractMap.SimpleEntry implements ValidatingMapEntry {
        Entry(Map.Entry entry) {
            super(entry);
        }

        public Object setValue(Object value) {
            put(getKey(), value);
            return super.setValue(value);
        }

        public byte[] getKeyBytes() {
            return toBytes(getKey());
        }

        public byte[] getValueBytes() {
            return toBytes(getValue());
        }
    }
}
