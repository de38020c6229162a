package gardalin;

import java.util.Map;

/**
 * Map interface with some intelligence behind the type of data put
 * into the map. This interface provides the same methods as
 * <code>Map</code> but validates entries during insertion.
 */
public interface ValidatingMap extends Map {
    /**
     * Puts an entry into the map, validating the key and value.
     *
     * @param key The key of the entry.
     * @param value The value of the entry.
     * @return The result of the insertion.
     */
    public Object put(Object key, Object value) throws IllegalArgumentException;
}
