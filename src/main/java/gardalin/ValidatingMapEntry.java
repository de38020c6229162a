package gardalin;

import java.util.Map;

/**
 * Extends {@link java.util.Map.Entry} to support retrieval as a Java string and UTF-8 encoded
 * byte array.
 *
 * <p>The instances of ValidatingMapEntry returned from a {@link ValidatingMap}'s
 * {@code entrySet()} method support retrieval of keys/values as UTF-8 encoded
 * byte arrays.</p>
 */
public interface ValidatingMapEntry extends Map.Entry
{
    /**
     * Retrieves the key as a UTF-8 encoded byte array.
     *
     * @return The byte array.
     */
    public byte[] getKeyBytes();

    /**
     * Retrieves the value as a UTF-8 encoded byte array.
     *
     * @return The byte array.
     */
    public byte[] getValueBytes();
}
