package gardalin.impl;

import java.io.UnsupportedEncodingException;

import gardalin.Copyright;
import gardalin.InstanceID;
import gardalin.ValidatingMap;

/**
 * Implementation of ID for a single transaction spanning multiple systems.
 * Contains an identifier for the transaction as a string or byte array.
 * Also supports attaching custom transaction data.
 */
public class InstanceIDImpl implements InstanceID {
    /**
     * Unique ID for the transaction.
     */
    private byte[] m_TransactionID = null;

    /**
     * Custom transaction data provided by the user.
     */
    private ValidatingMap m_TransactionData = new ValidatingHashMap();

    /**
     * Get the standard Java string transaction ID.
     *
     * @return The UTF-8 string representation of the transaction ID.
     */
    public String getTransactionID() {
        // Returns null when the ID is unset or was cleared with null.
        if (m_TransactionID == null) {
            return null;
        }

        try {
            return new String(m_TransactionID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Get the UTF-8 representation of the transaction ID.
     *
     * @return The UTF-8 byte array for the transaction ID.
     */
    public byte[] getTransactionIDBytes() {
        // This returns the stored array itself, which track hands to native code.
        return m_TransactionID;
    }

    /**
     * Set the transaction ID.
     *
     * @param transactionID The String ID to set as the transaction ID.
     */
    public void setTransactionID(String transactionID) throws IllegalArgumentException {
        if (transactionID == null) {
            m_TransactionID = null;
            return;
        }

        byte[] bytes;
        try {
            bytes = transactionID.getBytes("UTF-8");
            // The limit is 65535 encoded bytes, the largest unsigned 16-bit count. An oversized
            // string leaves the previous ID unchanged.
            if (bytes.length > 65535) {
                throw new IllegalArgumentException("bytes.length > 65535");
            }
            m_TransactionID = bytes;
        } catch (UnsupportedEncodingException e) {
            // this should never happen
        }
    }

    /**
     * Set the transaction ID.
     *
     * @param transactionID The UTF-8-encoded byte array to set as the transaction ID.
     */
    public void setTransactionID(byte[] transactionID) throws IllegalArgumentException {
        // This uses the same 65535-byte limit as the string setter. The array is stored without a
        // copy and is not checked as UTF-8.
        if ((transactionID != null) && (transactionID.length > 65535)) {
            throw new IllegalArgumentException("id.length > 65535");
        }

        m_TransactionID = transactionID;
    }

    /**
     * Get the transaction data (custom attributes).
     *
     * @return The transaction data map. The resulting map is mutable and
     * changes will be applied to the underlying instance ID.
     */
    public ValidatingMap getTransactionData() {
        return m_TransactionData;
    }

    /**
     * Copyright string. Not intended to be used by users.
     * @return The copyright string.
     */
    public static String getCopyright() {
        return Copyright.IBM_COPYRIGHT;
    }
}
