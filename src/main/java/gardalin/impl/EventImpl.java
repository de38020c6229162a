package gardalin.impl;

import gardalin.AssociationID;
import gardalin.Copyright;
import gardalin.Event;
import gardalin.InstanceID;
import gardalin.Timestamp;
import gardalin.ValidatingMap;

/**
 * Implementation of the {@link Event} interface.
 */
public class EventImpl implements Event {
    /**
     * Event type.
     */
    private int m_Type;

    /**
     * ID for this transaction.
     */
    private InstanceID m_InstanceID;

    /**
     * Horizontal ID information.
     */
    private AssociationID m_HorizontalID;

    /**
     * Vertical ID information.
     */
    private AssociationID m_VerticalID;

    /**
     * Event timestamp.
     */
    private Timestamp m_Timestamp;

    /**
     * Horizontal context map.
     */
    private ValidatingMap m_HorizontalContext;

    /**
     * Vertical context map.
     */
    private ValidatingMap m_VerticalContext;

    /**
     * Blocked flag.
     */
    private boolean m_Blocked;

    /**
     * Whether or not strict validation on callers.
     */
    private boolean m_Strict;

    /**
     * Constructor with default timestamp.
     */
    public EventImpl() {
        // An event created with no type defaults to HERE, uses strict caller validation and takes
        // the current time.
        this(Type.HERE);
    }

    /**
     * Constructor with default timestamp.
     * @param type The type the event is.
     */
    public EventImpl(int type) {
        this(type, true);
    }

    /**
     * @param type The type the event is.
     * @param strict Whether caller IDs are validated strictly.
     */
    public EventImpl(int type, boolean strict) {
        // The type is validated first, so an invalid type throws before any other field is built.
        this.setType(type);
        m_InstanceID = new InstanceIDImpl();
        // Both association IDs take the event's strict setting, and it cannot be changed
        // afterwards.
        m_HorizontalID = new AssociationIDImpl(strict);
        m_VerticalID = new AssociationIDImpl(strict);
        // The timestamp is taken when the event is constructed, not when it is tracked.
        m_Timestamp = new TimestampImpl();
        m_HorizontalContext = new ValidatingHashMap();
        m_VerticalContext = new ValidatingHashMap();
        m_Blocked = false;
        m_Strict = strict;
    }

    /**
     * Get the event type.
     *
     * @return The <code>Event.Type.*</code> integer flag.
     */
    public int getType() {
        return m_Type;
    }

    /**
     * Set the event type.
     *
     * @param type The <code>Event.Type.*</code> integer flag.
     */
    public void setType(int type) throws IllegalArgumentException {
        // Only 0 through 9 are accepted, matching Event.Type. Negative and too-large values throw
        // with different messages.
        if (type < 0) {
            throw new IllegalArgumentException("type < 0");
        }

        if (type > Type.ROLLBACK) {
            throw new IllegalArgumentException("Invalid event type (" + 
                type + ")");
        }

        m_Type = type;
    }

    /**
     * Get the instance ID for this transaction.
     *
     * @return The instance ID object for this transaction.
     */
    public InstanceID getInstanceID() {
        // This returns the live object, so setters on it change this event.
        return m_InstanceID;
    }

    /**
     * Get the horizontal ID for this transaction.
     *
     * @return The horizontal ID object for this transaction.
     */
    public AssociationID getHorizontalID() {
        return m_HorizontalID;
    }

    /**
     * Get the vertical ID for this transaction.
     *
     * @return The vertical ID object for this transaction.
     */
    public AssociationID getVerticalID() {
        return m_VerticalID;
    }

    /**
     * Get the timestamp.
     *
     * @return The timestamp object for this event.
     */
    public Timestamp getTimestamp() {
        return m_Timestamp;
    }

    /**
     * Set the timestamp to a number of seconds in the UNIX epoch. This
     * sets the microseconds to zero.
     *
     * @param sec The seconds in the UNIX epoch to set the timestamp to.
     */
    public void setTimestamp(long sec) throws IllegalArgumentException {
        // Zero is accepted and negative seconds throw. The microseconds become zero.
        if (sec < 0) {
            throw new IllegalArgumentException("sec < 0 (sec == " + 
                sec + ")");
        }

        // The timestamp object is replaced rather than changed, so a Timestamp obtained earlier
        // from getTimestamp keeps its old values.
        m_Timestamp = new TimestampImpl(sec);
    }

    /**
     * Set the timestamp to an exact number of seconds and microseconds.
     *
     * @param sec The seconds in the UNIX epoch to set the timestamp to.
     * @param usec The microseconds in the UNIX epoch to set the timestamp to.
     */
    public void setTimestamp(long sec, int usec) {
        // Seconds are checked before microseconds. Microseconds must be 0 through 999999, so a
        // full extra second must be passed as sec + 1 with usec 0.
        if (sec < 0) {
            throw new IllegalArgumentException("sec < 0 (sec == " + 
                sec + ")");
        }

        if (usec < 0) {
            throw new IllegalArgumentException("usec < 0 (usec == " + 
                usec + ")");
        }

        if (usec >= 1000000) {
            throw new IllegalArgumentException("usec >= 1000000 (usec == " + 
                usec + ")");
        }

        m_Timestamp = new TimestampImpl(sec, usec);
    }

    /**
     * Get the horizontal context.
     *
     * @return The map of horizontal context data. The resulting map is mutable
     * and changes will be applied to the event context.
     */
    public ValidatingMap getHorizontalContext() {
        return m_HorizontalContext;
    }

    /** Get the vertical context.
     *
     * @return The map of vertical context data. The resulting map is mutable
     * and changes will be applied to the event context.
     */
    public ValidatingMap getVerticalContext() {
        return m_VerticalContext;
    }

    /**
     * Set whether or not this transaction represented in this event is blocked.
     *
     * @param enable {@code true} if this transaction is blocked.
     */
    public void setBlocked(boolean enable) {
        m_Blocked = enable;
    }

    /**
     * Get whether or not this transaction represented in this event is blocked.
     *
     * @return {@code true} if this transaction is blocked.
     */
    public boolean isBlocked() {
        return m_Blocked;
    }

    /**
     * Copyright string. Not intended to be used by users.
     * @return The copyright string.
     */
    public static String getCopyright() {
        return Copyright.IBM_COPYRIGHT;
    }
}
