package gardalin.impl;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Set;
import java.util.logging.Logger;

import gardalin.Copyright;
import gardalin.Event;
import gardalin.Server;
import gardalin.ValidatingMap;
import gardalin.ValidatingMapEntry;

/**
 * The server implementation for sending Events to the agent.
 */
public class ServerImpl implements Server {
    /**
     * The version of GARDALIN.
     */
    private static final int GARDALIN_VERSION = 1;

    /**
     * Maximum for 32-bit unsigned numbers, because Java doesn't have unsigned
     * ints.
     */
    private static final long UINT32_MAX = 0xFFFFFFFFL;

    /**
     * The address of the agent that these Events will be sent to.
     */
    private String m_Address;

    /**
     * A handle to the native config data.
     */
    private long m_Config;

    /**
     * Where the location agent writes the token for verification during
     * integration.
     */
    private String m_TokenFilename;

    /**
     * When sending, how long to wait for the agent to be available.
     */
    private long m_ConnectTimeout;

    /**
     * How many times to try to connect to the agent.
     */
    private long m_ConnectRetries;

    /**
     * Time to wait between connection attempts.
     */
    private long m_ConnectRetryInterval;

    /**
     * Set the track event queue size.
     */
    private int m_QueueSize;

    /**
     * Whether or not to automatically close this server on finalize.
     */
    private boolean m_AutoClose;

    /**
     * Count how many things are using this server.
     */
    private int m_UseCount;

    /**
     * The jar file used to load gardalin.  This will be null when the
     * classloader was not loaded from a JAR file.
     */
    private static File gardalinJarPath = getJarPath();


    /**
     * Static constructor. Attempts to load the native lib as a JNI lib and
     * perform some other JNI-specific stuff.
     */
    static {
      // Reset the gardalin logger level so it inherits from its parent
      Logger.getLogger("gardalin").setLevel(null);
 
        // figure out what bitmode we should be using
        String bitmode = System.getProperty("com.ibm.vm.bitmode");
        // If neither property is set, bitmode stays null and the 64-bit names are tried.
        if (bitmode == null) {
            bitmode = System.getProperty("sun.arch.data.model");
        }

        boolean isWindows = false;
        String osName = System.getProperty("os.name");
        if (osName != null) {
          isWindows = osName.startsWith("Windows");
        }
        // On Windows, pthread is loaded before every other library. A failure here is not caught
        // and aborts class initialization.
        if (isWindows) {
          // On Windows, load the pthread library first
          loadLibrary("pthread");
        }

        try
        {
            // kbb is optional, and a failure to load it is ignored.
            loadLibrary("kbb");
        }
        catch (UnsatisfiedLinkError e) {
	}
        boolean loaded = false;
        // A library named in this property is tried first. If it loads, the default names are
        // skipped; if it fails, loading falls through to them.
        String libname = System.getProperty("com.ibm.tivoli.tt.api.libname");
        if (libname != null)
        {
            try
            {
                loadLibrary(libname);
                loaded = true;
            }
            catch (UnsatisfiedLinkError e)
            {
            }
        }
        // The 64-bit names are tried when the bit width is 64 or unknown. In each pair, the cytapi
        // name is tried before the ttapi name.
        if (!loaded && (bitmode == null || bitmode.equals("64"))) {
            // We are likely using 64-bit JVM.  Try to load the 64-bit
            // libraries first.
            try {
                loadLibrary("cytapi64");
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                try {
                    loadLibrary("ttapi64");
                    loaded = true;
                } catch (UnsatisfiedLinkError e1) {
                    // ignore & continue
                }
            }
        }
        // If neither cytapi nor ttapi loads, the UnsatisfiedLinkError propagates and the class
        // fails to initialize.
        if (!loaded) {
            // We didn't find the 64-bit libraries... Try to load the 32-bit
            // library instead.
            try {
              loadLibrary("cytapi");
            } catch (UnsatisfiedLinkError e) {
              loadLibrary("ttapi");
            }
        }

        // NOTE:  We need to load the library *BEFORE* calling w/e init
        //        functions are required in the native code.
        onLoad(GARDALIN_VERSION);
    }

    /**
     * Constructor that initializes data members.
     */
    public ServerImpl(String address) {
        m_Address = address;
        // A handle of 0 means closed. The native session is created only when track or getToken
        // first needs it.
        m_Config = 0;
        m_TokenFilename = null;
        m_ConnectTimeout = 0;
        m_ConnectRetries = 0;
        m_ConnectRetryInterval = 0;
        m_QueueSize = 0;
        // Servers built from an address close themselves on finalize. Servers wrapping a given
        // handle are left open.
        m_AutoClose = true;
        m_UseCount = 0;

        // Verification runs in native code, which the static block has already loaded.
        _verifyAddress(m_Address);
    }

    /**
     * Internal constructor used to wrap an already `init`ialized native
     * config handle.
     */
    public ServerImpl(long config) {
        m_Address = null;
        // Because this wraps a live handle, isClosed is false at once, and setTokenFile and
        // setQueueSize throw until close is called.
        m_Config = config;
        m_TokenFilename = null;
        m_ConnectTimeout = 0;
        m_ConnectRetries = 0;
        m_ConnectRetryInterval = 0;
        m_QueueSize = 0;
        m_AutoClose = false;
        m_UseCount = 0;
    }

    /**
     * Destructor. Attempts to close the connection/config if they exist.
     */
    protected void finalize() {
        if (!isClosed() && m_AutoClose) {
            close();
        }
    }

    /**
     * Get the address of the agent to which Events built by this server
     * will be sent.
     * @return The address string.
     */
    public String getAddress() {
        return m_Address;
    }

    /**
     * Create an empty {@link Event} in preparation for tracking.
     * @return The newly created {@link Event}.
     */
    public Event createEvent() {
        // The event is not tied to this server, and it uses strict caller validation.
        return new EventImpl();
    }

    /**
     * Close the connection to the agent. If new Events are tracked
     * afterwards, the connection will be reestablished.
     */
    public synchronized void close() {
        // wait releases this monitor, which lets in-flight calls enter their finally blocks,
        // decrement the count and notify.
        while (m_UseCount > 0) {
            try {
                // Wait until in-progress track/getToken calls finish.
                wait();
            } catch (InterruptedException e) {
                // Wait some more
            }
        }
        // The handle is zeroed even if the native close throws, so a second close does nothing.
        if (m_Config != 0) {
            try {
                _close(m_Config);
            } finally {
                m_Config = 0;
            }
        }
    }

    /**
     * Returns true if this server has already been closed (manually or by
     * the Garbage Collector).
     */
    public boolean isClosed() {
        // A new server counts as closed until its first track or getToken call.
        return m_Config == 0;
    }

    /**
     * Get the token filename.
     * @return The path to be written to as the token file.
     */
    public String getTokenFile() {
        return m_TokenFilename;
    }

    /**
     * Set the token output file (applied to the next session to be opened).
     * @param tokenFile The path for the token file.
     */
    public void setTokenFile(String tokenFile) throws Exception {
        // The token file and queue size are read only when init opens a handle, so they can change
        // only while the server is closed.
        if (!isClosed()) {
            throw new Exception("Attempted to modify active Server");
        }

        m_TokenFilename = tokenFile;
    }

    /**
     * Set the timeout for connections.
     * @param timeout The timeout value in milliseconds.
     */
    public void setConnectTimeout(long timeout) throws IllegalArgumentException {
        // Timeout, retries and interval must fit an unsigned 32-bit value, 0 through 4294967295.
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }

        if (timeout > UINT32_MAX) {
            throw new IllegalArgumentException("timeout > 4294967295");
        }

        m_ConnectTimeout = timeout;
    }

    /**
     * Get the connection timeout.
     * @return The timeout value in milliseconds.
     */
    public long getConnectTimeout() {
        return m_ConnectTimeout;
    }

    /**
     * Set the number of times to retry the connection.
     * @param retries The number of times to retry.
     */
    public void setConnectRetries(long retries) throws IllegalArgumentException {
        if (retries < 0) {
            throw new IllegalArgumentException("retries < 0");
        }

        if (retries > UINT32_MAX) {
            throw new IllegalArgumentException("retries > 4294967295");
        }

        m_ConnectRetries = retries;
    }

    /**
     * Get the number of times to retry the connection.
     * @return The number of times to retry.
     */
    public long getConnectRetries() {
        return m_ConnectRetries;
    }

    /**
     * Set the time interval between connection attempts.
     * @param interval The time interval (in milliseconds) to leave.
     */
    public void setConnectRetryInterval(long interval) throws IllegalArgumentException {
        if (interval < 0) {
            throw new IllegalArgumentException("interval < 0");
        }

        if (interval > UINT32_MAX) {
            throw new IllegalArgumentException("interval > 4294967295");
        }

        m_ConnectRetryInterval = interval;
    }

    /**
     * Get the time interval between connection attempts.
     * @return The time interval.
     */
    public long getConnectRetryInterval() {
        return m_ConnectRetryInterval;
    }

    /**
     * Set the track event queue size.
     * @param size Size of the track event queue
     */
    public void setQueueSize(int size) throws Exception {
        if (!isClosed()) {
            throw new Exception("Attempted to modify active Server");
        }

        if (size < 0) {
            throw new IllegalArgumentException("size < 0");
        }

        // The queue size must fit in 16 bits, 0 through 65535.
        if (size > 0xFFFF) {
            throw new IllegalArgumentException("size > 65535");
        }

        m_QueueSize = size;
    }

    /**
     * Get the track event queue size.
     * @return Size of the track event queue
     */
    public int getQueueSize() {
        return m_QueueSize;
    }

    /**
     * Send an {@link Event} to the agent.
     * @param event The {@link Event} which should be tracked.
     */
    public void track(Event event) {
        // A null event is rejected before any handle is opened.
        if (event == null) {
            throw new IllegalArgumentException("event == null");
        }

        synchronized (this) {
            // The native session is opened lazily with the current settings, and after close the
            // next track reopens it.
            if (m_Config == 0) {
                m_Config = init();
            }

            // The use count stops close from freeing the handle while _track runs outside the
            // lock.
            ++m_UseCount;
        }

        try {
            // The argument order must match the native _track signature exactly, with vertical
            // values before horizontal ones. The call runs outside the monitor, so tracks can
            // overlap.
            _track(
                m_Config,
                event.getType(),
                event.getTimestamp().getSeconds(),
                event.getTimestamp().getMicroseconds(),
                event.isBlocked(),
                event.getVerticalID().getCallerID(),
                event.getHorizontalID().getCallerID(),
                event.getVerticalID().getLinkIDBytes(),
                event.getHorizontalID().getLinkIDBytes(),
                event.getInstanceID().getTransactionIDBytes(),
                getMapBytes(event.getVerticalContext()),
                getMapBytes(event.getHorizontalContext()),
                getMapBytes(event.getVerticalID().getStitchIDs()),
                getMapBytes(event.getHorizontalID().getStitchIDs()),
                getMapBytes(event.getInstanceID().getTransactionData())
            );
        } finally {
            synchronized (this) {
                // The last user to finish wakes any close that is waiting for the count to reach
                // zero.
                if (--m_UseCount == 0) {
                    notifyAll();
                }
            }
        }
    }

    /**
     * Get a token for verifying correct client integration.
     *
     * @return The token.
     */
    public int getToken() {
        synchronized (this) {
            if (m_Config == 0) {
                m_Config = init();
            }
            ++m_UseCount;
        }

        try
        {
            // This is guarded by the same use count as track.
            return _getToken(m_Config);
        }
        finally
        {
            synchronized (this) {
                if (--m_UseCount == 0) {
                    notifyAll();
                }
            }
        }
    }

    /**
     * Helper method for initializing a configuration handle in the native
     * code.
     */
    private synchronized long init() {
        // Settings are read only when the handle opens, so later timeout, retry or interval
        // changes apply only after close and reopen.
        return _init(
            getAddress(),
            getTokenFile(),
            getConnectTimeout(),
            getConnectRetries(),
            getConnectRetryInterval(),
            getQueueSize()
        );
    }

    /**
     * Native initialization, called once the library is loaded.
     *
     * @param version The GARDALIN version.
     */
    private static synchronized native void onLoad(int version);

    private static native void _verifyAddress(String addr);

    private static native long _init(
        String address,
        String tokenFilename,
        long connectTimeout,
        long connectRetries,
        long connectRetryInterval,
        int queueSize
    );

    private static native void _close(long config);

    private static native int _getToken(long config);

    private static native void _track(
        long config,
        int eventType,
        long sec,
        int usec,
        boolean blocked,
        int verticalCaller,
        int horizontalCaller,
        byte [] verticalID,
        byte [] horizontalID,
        byte [] transactionID,
        byte [][][] verticalContext,
        byte [][][] horizontalContext,
        byte [][][] verticalStitchIDs,
        byte [][][] horizontalStitchIDs,
        byte [][][] txnData
    );

    /**
     * Helper method for converting a map of context information into an
     * array of bytes so that it can be sent to the agent.
     *
     * @param map The map which contains context data.
     * @return An array of arrays of arrays -- in it are the map's keys and
     *     their corresponding values in the form of UTF-8 byte arrays.
     */
    private static byte [][][] getMapBytes(ValidatingMap map) {
        // A null or empty map is sent as null, not as a zero-length array.
        if ((map == null) || (map.size() == 0)) {
            return null;
        }

        @SuppressWarnings("unchecked")
        byte [][][] bytes = new byte[map.size()][][];

        int i = 0;
        // Each row is {keyBytes, valueBytes}, so a map with 2 entries gives byte[2][2]. The
        // unchecked cast relies on entrySet yielding ValidatingMapEntry.
        for (ValidatingMapEntry entry : (Set<ValidatingMapEntry>)map.entrySet()) {
            bytes[i] = new byte[][] {
                entry.getKeyBytes(),
                entry.getValueBytes()
            };
            ++i;
        }

        return bytes;
    }

    /**
     * Get the jar the application is running from.  If the classloader for
     * this ServerImpl class instance is not from a JAR file, return null.
     *
     * @return the jar that the application is running from.  Returns null
     *         if the classloader for this ServerImpl cannot load libraries
     *         packaged in a jar file.
     */
    private static File getJarPath() {
        // Retrieve URL from the classloader
        URL selfURL = ServerImpl.class.getClassLoader().getResource("gardalin");

        // Only a jar URL yields a path. A class directory or a missing resource returns null, and
        // loading then uses the library path.
        if (selfURL != null && selfURL.getProtocol().equals("jar")) {
            // Result is a URL to the package inside the jar file:
            // "jar:file:/GARDALIN.jar!/gardalin"
            try {
                // Get the URLConnection to the resource
                JarURLConnection jarConnection = (JarURLConnection) selfURL.openConnection();
                // URL of the Jar file itself
                URL jarFileURL = jarConnection.getJarFileURL();

                // Going through URI decodes escapes such as %20 in the path.
                return new File(new URI(jarFileURL.toString()));
            } catch (URISyntaxException e) {
            } catch (IOException e) {
            }
        }

        return null;
    }

    /**
     * Load the library.  If GARDALIN is loaded from a JAR file, the library is
     * first looked up next to the JAR file.  Otherwise this method fails over
     * to System.loadLibrary.
     */
    private static void loadLibrary(String libraryName) throws UnsatisfiedLinkError {
        // The library is first looked for next to the jar, named by System.mapLibraryName. For
        // example, ttapi64 becomes libttapi64.so on Linux or ttapi64.dll on Windows.
        if (gardalinJarPath != null) {
            try {
                // Load the library from the same directory as the Jar file:
                File parent = gardalinJarPath.getParentFile();
                // Generate the filename of the library (.so, .dll, .etc)
                File lib = new File(parent, System.mapLibraryName(libraryName));
                System.load(lib.getAbsolutePath());

                // If the jar-relative load fails, the library path is tried, and only that error
                // reaches the caller.
                return;

            } catch (UnsatisfiedLinkError e) {
            }

        }

        // GARDALIN was unable to find any libraries in the same directory as
        // the jar file so go back to the library path.
        System.loadLibrary(libraryName);
    }

    /**
     * Copyright string. Not intended to be used by users.
     * @return The copyright string.
     */
    public static String getCopyright() {
        return Copyright.IBM_COPYRIGHT;
    }

}
