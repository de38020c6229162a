package gardalin;

/**
 * <p>Represents a single event which can be tracked (sent to the agent) by calling {@link Server#track(Event)}.
 * Multiple events can be tracked for the same transaction.</p>
 * </p>The collection of methods in this interface are how the event details are defined.</p>
 */
public interface Event
{

    /**
     * Transaction event types.
     */
    public static interface Type
    {
        /**
         * These values reach the native track call as the event type. EventImpl.setType accepts
         * only 0 through 9, so adding a type here also means raising that upper bound.
         */
        public static final int STARTED = 0;
        public static final int HERE = 1;
        public static final int INBOUND = 2;
        public static final int OUTBOUND = 3;
        public static final int FINISHED = 4;
        public static final int STARTED_INBOUND = 5;
        public static final int OUTBOUND_FINISHED = 6;
        public static final int INBOUND_FINISHED = 7;
        public static final int COMMIT = 8;
        public static final int ROLLBACK = 9;
    }

    /**
     * Get the event type.
     * @return The <code>Event.Type.*</code> integer flag.
     */
    public int getType();

    /**
     * Set the event type.
     * @param type The <code>Event.Type.*</code> integer flag.
     */
    public void setType(int type) throws IllegalArgumentException;

    /**
     * Get the instance ID for this transaction.
     * @return The instance ID object for this transaction.
     */
    public InstanceID getInstanceID();

    /**
     * Get the horizontal ID for this transaction.
     * @return The horizontal ID object for this transaction.
     */
    public AssociationID getHorizontalID();

    /**
     * Get the vertical ID for this transaction.
     * @return The vertical ID object for this transaction.
     */
    public AssociationID getVerticalID();

    /**
     * Get the timestamp.
     * @return The timestamp object for this event.
     */
    public Timestamp getTimestamp();

    /**
     * Set the timestamp to a number of seconds in the UNIX epoch. This sets the microseconds to zero.
     * @param seconds The seconds in the UNIX epoch to set the timestamp to.
     */
    public void setTimestamp(long seconds) throws IllegalArgumentException;

    /**
     * Set the timestamp to an exact number of seconds and microseconds.
     * @param seconds The seconds in the UNIX epoch to set the timestamp to.
     * @param microseconds The microseconds in the UNIX epoch to set the timestamp to.
     */
    public void setTimestamp(long seconds, int microseconds) throws IllegalArgumentException;

    /**
     * Get the horizontal context.
     * @return The map of horizontal context data. The resulting map is mutable and
     *     changes will be applied to the event context.
     */
    public ValidatingMap getHorizontalContext();

    /**
     * Get the vertical context.
     * @return The map of vertical context data. The resulting map is mutable and
     *     changes will be applied to the event context.
     */
    public ValidatingMap getVerticalContext();


    /**
     * Set whether or not the transaction represented in this event is blocked.
     * @param blocked {@code true} if this transaction is blocked.
     */
    public void setBlocked(boolean blocked);

    /**
     * Get whether or not this transaction represented in this event is blocked.
     * @return {@code true} if this transaction is blocked.
     */
    public boolean isBlocked();
}
