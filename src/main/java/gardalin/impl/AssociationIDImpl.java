package gardalin.impl;

import java.io.UnsupportedEncodingException;

import gardalin.AssociationID;
import gardalin.Copyright;
import gardalin.ValidatingMap;

/**
 * Implementation for the {@link AssociationID} interface.
 */
public class AssociationIDImpl implements AssociationID {
    /**
     * User-defined link ID string.
     */
    private byte[] m_LinkID;

    /**
     * User-defined stitching information.
     */
    private ValidatingMap m_StitchIDs;

    /**
     * Transaction origin or triggering type.
     */
    private int m_CallerID;

    /**
     * Whether or not strict validation on caller ID.
     */
    private boolean m_Strict;


    /**
     * This constructor creates an empty association ID with strict
     * caller ID validation.
     */
    public AssociationIDImpl() {
        // Strict mode limits caller IDs to the named Caller values and the user range.
        this(true);
    }

    /**
     * @param strict Whether caller IDs are validated strictly.
     */
    public AssociationIDImpl(boolean strict) {
        m_LinkID = null;
        // The stitch map starts empty, and getMapBytes sends an empty map as null.
        m_StitchIDs = new ValidatingHashMap();
        // Caller.ANY (0) stays in place until setCallerID is called.
        m_CallerID = Caller.ANY;
        m_Strict = strict;
    }

    /**
     * Get the caller ID.
     *
     * @return The caller ID.
     */
    public int getCallerID() {
        return m_CallerID;
    }

    /**
     * Set the caller ID.
     *
     * @param callerID The <code>AssociationID.Caller.*</code> integer flag.  A user-defined
     *                 caller may be specified by using a value &ge; 200.
     */
    public void setCallerID(int callerID) throws IllegalArgumentException {
        // Negative values are rejected even when strict validation is off.
        if (callerID < 0) {
            throw new IllegalArgumentException("caller < 0");
        }
        if (m_Strict) {
            // This accepts 0 through 18 and 200 through 255. For example, 19 and 256 throw, while
            // 200 passes. Non-strict mode skips this check and accepts any non-negative int.
            if ((callerID > Caller.WRM && callerID < Caller.USER) || (callerID > 255)) {
                throw new IllegalArgumentException(
                    "Invalid caller type (" + callerID + ")");
            }
        }
        m_CallerID = callerID;
    }

    /**
     * Get the standard Java string link ID.
     *
     * @return The UTF-8 String link ID.
     */
    public String getLinkID() {
        // A link ID that was never set, or was cleared with null, reads back as null rather than
        // as an empty string.
        if (m_LinkID == null) {
            return null;
        }

        try {
            return new String(m_LinkID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Get the link ID as UTF-8 bytes.
     *
     * @return The UTF-8 byte array for the linkID.
     */
    public byte[] getLinkIDBytes() {
        // This returns the stored array itself, so a caller's changes alter this ID without the
        // length being checked again.
        return m_LinkID;
    }

    /**
     * Set the link ID.
     *
     * @param linkID The String ID to set as the link ID.
     */
    public void setLinkID(String linkID) throws IllegalArgumentException {
        if (linkID == null) {
            m_LinkID = null;
            return;
        }

        byte[] bytes;
        try {
            bytes = linkID.getBytes("UTF-8");
            // The limit counts encoded bytes, not characters. A string of 128 two-byte characters
            // encodes to 256 bytes and is rejected. On rejection the previous link ID is kept.
            if (bytes.length > 255) {
                throw new IllegalArgumentException("id.length > 255");
            }
            m_LinkID = bytes;
        } catch (UnsupportedEncodingException e) {
            // this should never happen
        }
    }

    /**
     * Set the link ID.
     *
     * @param linkID The UTF-8-encoded byte array to set as the link ID.
     */
    public void setLinkID(byte[] linkID) throws IllegalArgumentException {
        if ((linkID != null) && (linkID.length > 255)) {
            throw new IllegalArgumentException("id.length > 255");
        }
        // The array is stored without copying, and its bytes are not checked to be valid UTF-8.
        // Null clears the link ID.
        m_LinkID = linkID;
    }

    /**
     * Get the stitch IDs map.
     *
     * @return The map of stitch IDs. The resulting map is mutable and changes
     * will be applied to the underlying stitch ID map.
     */
    public ValidatingMap getStitchIDs() {
        return m_StitchIDs;
    }

    /**
     * Copyright string. Not intended to be used by users.
     * @return The copyright string.
     */
    public static String getCopyright() {
        return Copyright.IBM_COPYRIGHT;
    }
}
