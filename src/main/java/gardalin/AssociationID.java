package gardalin;

/**
 * <p>Used to track vertical and horizontal relationships to other transactions.</p>
 * <p>There are two sections to an {@link AssociationID}: <em>stitch IDs</em> and a <em>link ID</em>.
 *
 * <p>The <em>stitch IDs</em> define the data which is used for the stitching process.</p>
 * <p>The <em>link ID</em> is an optional caller ID that can be set by a user for use in the visualization.
 * This ID can also be used for searching.</p>
 * <p>The <em>callerID</em> defines the source transaction (or caller) type.</p>
 */
public interface AssociationID
{
    /**
     * Transaction origins (or source types).
     */
    public static interface Caller
    {
        /**
         * These values are passed unchanged to the native track call as the caller ID. In strict
         * mode, AssociationIDImpl accepts only 0 through 18 and 200 through 255, so any new
         * constant between 19 and 199 also needs that check widened.
         */
        public static final int ANY  = 0;
        public static final int GPS  = 1;
        public static final int ARM  = 2;
        public static final int WSA  = 3;
        public static final int CTG  = 4;
        public static final int MQ   = 5;
        public static final int SOA  = 6;
        public static final int WR   = 7;
        public static final int CICS = 8;
        public static final int IMS  = 9;
        public static final int WMB  = 10;
        public static final int DB2  = 11;
        public static final int COM  = 12;
        public static final int IMSCONNECT = 13;
        public static final int TUXEDO = 14;
        public static final int OPM = 15;
        public static final int DOTNET = 16;
        public static final int CAT = 17;
        public static final int WRM = 18;
        /**
         * Values from here up to 255 are left for application use. Strict validation rejects
         * anything above 255.
         */
        public static final int USER = 200;
    }

    /**
     * Get the caller ID.
     * @return The caller ID.
     */
    public int getCallerID();

    /**
     * Set the caller ID.
     * @param callerID The <code>AssociationID.Caller.*</code> integer flag:
     *     callerID &ge; {@link Caller#USER} can be used for application-defined
     *     values.
     */
    public void setCallerID(int callerID) throws IllegalArgumentException;

    /**
     * Get the standard Java string link ID.
     * @return The UTF-8 String link ID.
     */
    public String getLinkID();

    /**
     * Get the linkID as UTF-8 bytes.
     * @return The UTF-8 byte array for the linkID.
     */
    public byte [] getLinkIDBytes();

    /**
     * Set the linkID.
     * @param linkID The String ID to set as the link ID.
     */
    public void setLinkID(String linkID) throws IllegalArgumentException;

    /**
     * Set the linkID.
     * @param linkID The UTF-8-encoded byte array to set as the link ID.
     */
    public void setLinkID(byte [] linkID) throws IllegalArgumentException;

    /**
     * Get the stitch IDs map. This is used for deriving links (or stitches) between sources.
     * @return The map of stitch IDs. The resulting map is mutable and changes
     *     will be applied to the underlying stitch ID map.
     */
    public ValidatingMap getStitchIDs();
}
