package gardalin;

/**
 * Represents a timestamp.
 */
public interface Timestamp {
    /**
     * Timestamp value zero.
     */
    public static final long NOW = 0;

    /**
     * Get the number of seconds in this timestamp.
     * @return The seconds in the UNIX epoch.
     */
    public long getSeconds();

    /**
     * Get the number of microseconds in this timestamp.
     * @return The microseconds in the UNIX epoch.
     */
    public int getMicroseconds();
}
