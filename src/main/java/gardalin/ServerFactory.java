package gardalin;

import gardalin.impl.ServerImpl;

/**
 * Factory for {@link Server}s.
 *
 * <p>Getting access to a valid {@link Server} instance is as simple as calling
 * {@link #getServer()}.  The factory keeps the most recently created
 * {@link Server} and reuses it while it is open and its address matches.</p>
 */
public final class ServerFactory {

    /**
     * The previously created server instance.
     */
    private static Server m_previousServer = null;

    /**
     * The address of the previously created server.
     */
    private static String m_previousAddress = null;

    /**
     * Get the {@link Server} used to track {@link Event}s.
     *
     * <p>To use a different server address, please use {@link #getServer(String)}
     * instead.</p>
     *
     * @return The reused or new {@link Server} instance.
     */
    public static Server getServer() throws GARDALINException {
        // A null address matches only a server cached under a null address. A server created with
        // an explicit address is not reused here.
        return getServer(null);
    }

    /**
     * <p>Get the {@link Server} used to track {@link Event}s.</p>
     *
     * <p>If an existing {@link Server} is active and if the address matches the
     * requested address the existing server will be reused.  Otherwise a new
     * instance will be created and returned.</p>
     *
     * @param address Where to send Events which are about to be tracked.
     * @return The reused or new {@link Server} instance.
     */
    public static synchronized Server getServer(String address) throws GARDALINException {
        // Reuse requires the cached server to still be open and its address to equal the requested
        // one, with null equal only to null. A closed server is replaced even when the address
        // matches.
        if (m_previousServer != null && !m_previousServer.isClosed() &&
                ((((m_previousAddress == null) == (address == null)) &&
                 (m_previousAddress == null || m_previousAddress.equals(address))))){
            return m_previousServer;
        }

        // create a new server instance
        m_previousAddress = address;
        // The replaced server is not closed here. A ServerImpl built from an address closes itself
        // when finalized.
        m_previousServer = new ServerImpl(address);

        return m_previousServer;
    }
}
