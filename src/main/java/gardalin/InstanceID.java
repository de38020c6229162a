package gardalin;

/**
 * <p>Used to track an individual transaction.</p>
 * <p>Arbitrary transaction data may be added in the form of map key/value pairs.</p>
 */
public interface InstanceID
{
    /**
     * Get the standard Java string transaction ID.
     * @return The UTF-8 string representation of the transaction ID.
     */
    public String getTransactionID();

    /**
     * Get the UTF-8 representation of the transaction ID.
     * @return The UTF-8 byte array for the transaction ID.
     */
    public byte [] getTransactionIDBytes();

    /**
     * Set the transaction ID.
     * @param transactionID The String ID to set as the transaction ID.
     */
    public void setTransactionID(String transactionID) throws IllegalArgumentException;

    /**
     * Set the transaction ID.
     * @param transactionID The UTF-8-encoded byte array to set as the transaction ID.
     */
    public void setTransactionID(byte [] transactionID) throws IllegalArgumentException;

    /**
     * Get the transaction data (custom attributes).
     * @return The transaction data map. The resulting map is mutable and
     *     changes will be applied to the underlying instance ID.
     */
    public ValidatingMap getTransactionData();
}
