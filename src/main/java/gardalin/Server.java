package gardalin;

/**
 * <p>Used to send event data to the agent.</p>
 *
 * <p>The {@link Server} receives {@link Event} information and communicates
 * it to the agent at the server's address.</p>
 *
 * @see ServerFactory
 * @see Event
 */
public interface Server
{
    /**
     * The address of the agent to which this {@link Server} will
     * send {@link Event}s.
     *
     * @return The string representing the agent's address.
     */
    public String getAddress();

    /**
     * Create an empty {@link Event} in preparation for tracking.
     *
     * @return The newly created {@link Event}.
     */
    public Event createEvent();

    /**
     * <p>Sends an {@link Event} to the agent.</p>
     *
     * @param event The {@link Event} which should be tracked.
     */
    public void track(Event event) throws GARDALINException;

    /**
     * <p>Closes this {@link Server}.</p>
     * <p>The {@link Server} will be closed when calling the method, or when the resource is garbage-collected.</p>
     * <p>Note that the JVM will not garbage-collect the class if the {@link Server} is stored in a static field;
     * therefore, the {@link Server} may need to be explicitly closed.</p>
     */
    public void close() throws GARDALINException;

    /**
     * <p>Get the token for verifying the client integration.</p>
     *
     * @return The token.
     */
    public int getToken() throws GARDALINException;

    /**
     * Get the token filename.
     *
     * @return The path to be written to as the token file.
     */
    public String getTokenFile();

    /**
     * <p>Set the token output file (applied to the next session to be opened).</p>
     *
     * @param tokenFile The path for the token file.
     */
    public void setTokenFile(String tokenFile) throws Exception;

    /**
     * Returns {@code true} if this Server is closed.
     *
     * @return {@code true} if this object is in a closed state.
     */
    public boolean isClosed();

    /**
     * <p>Specifies the amount of time (in milliseconds) the GARDALIN will wait for a
     * TCP connection with the receiving host.</p>
     *
     * @param timeout The timeout value in milliseconds.
     */
    public void setConnectTimeout(long timeout) throws IllegalArgumentException;

    /**
     * Gets the previously-set connection timeout.
     *
     * @return The timeout value in milliseconds.
     */
    public long getConnectTimeout();

    /**
     * Specifies the number of times the GARDALIN will try to reconnect with the agent.
     *
     * @param retries The number of times to retry.
     */
    public void setConnectRetries(long retries) throws IllegalArgumentException;

    /**
     * Returns the previously-set number of times to retry.
     *
     * @return The number of times to retry.
     */
    public long getConnectRetries();

    /**
     * Specifies the time interval (in milliseconds) between connection attempts.
     *
     * @param interval The time interval to leave between connection attempts.
     */
    public void setConnectRetryInterval(long interval) throws IllegalArgumentException;

    /**
     * Returns the previously-set time interval between connection attempts.
     *
     * @return The time interval.
     */
    public long getConnectRetryInterval();

    /**
     * Sets the track event queue size.
     *
     * @param queueSize Size of the track event queue
     */
    public void setQueueSize(int queueSize) throws Exception;

    /**
     * Gets the track event queue size.
     *
     * @return Size of the track event queue
     */
    public int getQueueSize();
}
