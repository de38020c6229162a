/*
 * Exercises Server and ServerFactory end to end against the agent in stubs/agent/Agent.java, which
 * runs once as a child process for the whole class. A reader thread feeds each line the agent
 * prints into agentLines. Each test proves delivery by waiting for the matching line with
 * awaitLine, which drops every line it skips, so tests must await lines in the order the agent
 * prints them. ServerFactory hands back the open server for the same address, so each test closes
 * its server and the next test gets a fresh session.
 */
package gardalin;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the library against the agent stand-in, started as a child process. */
public class ServerTest {
    private static Process agent;
    /**
     * The reader thread fills this queue and awaitLine drains it. Because all tests share it,
     * lines that one test does not wait for stay queued until a later awaitLine skips them.
     */
    private static final BlockingQueue<String> agentLines = new LinkedBlockingQueue<>();
    private static String address;

    @BeforeClass
    public static void startAgent() throws Exception {
        // Runs the agent source with this JVM's own java launcher. Port 0 lets the agent pick a
        // free port, and the merged stderr means startup errors also reach agentLines.
        agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/agent/Agent.java", "0")
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> out.lines().forEach(agentLines::add));
        // The thread is a daemon, so its blocked read of the agent's output cannot keep the test
        // JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Blocks until the agent reports the port it bound, which becomes the address for every
        // test.
        address = "localhost:" + awaitLine("agent listening on port (\\d+)").group(1);
    }

    @AfterClass
    public static void stopAgent() {
        agent.destroy();
    }

    /** Skips the agent's lines until one matches the pattern. */
    private static Matcher awaitLine(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // Each poll waits up to 20 seconds; a timeout returns null and ends the loop in failure.
        for (String line; (line = agentLines.poll(20, TimeUnit.SECONDS)) != null; ) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                return matcher;
            }
        }
        fail("the agent printed no line matching " + regex);
        return null;
    }

    private static Event event(Server server, String transactionID) {
        Event event = server.createEvent();
        event.getInstanceID().setTransactionID(transactionID);
        return event;
    }

    @Test
    public void getServerReusesAnOpenServerWithTheSameAddress() throws Exception {
        Server server = ServerFactory.getServer(address);
        server.track(event(server, "reuse"));
        assertSame(server, ServerFactory.getServer(address));
        server.close();
        Server next = ServerFactory.getServer(address);
        assertNotSame(server, next);
        assertEquals(address, next.getAddress());

        // Each address lacks a host or a port, or has a port of 0, above 65535 or not numeric. The
        // exception message must quote the address.
        for (String bad : new String[] {"localhost", "localhost:", ":5455", "localhost:0", "localhost:65536", "localhost:12x"}) {
            GARDALINException e = assertThrows(GARDALINException.class, () -> ServerFactory.getServer(bad));
            assertTrue(e.getMessage(), e.getMessage().contains(bad));
        }
    }

    @Test
    public void trackDeliversEveryFieldOfAnEvent() throws Exception {
        Server server = ServerFactory.getServer(address);
        // The ID holds a space, comma, colon, equals sign, percent sign and a non-ASCII letter.
        // The agent's line format uses these as separators or escapes, so they must arrive encoded
        // and decode back intact.
        Event event = event(server, "tx 1,a:b=c%\u00e9");
        event.setType(Event.Type.OUTBOUND_FINISHED);
        event.setTimestamp(1700000000L, 123456);
        event.setBlocked(true);
        event.getVerticalID().setCallerID(AssociationID.Caller.DB2);
        event.getHorizontalID().setCallerID(AssociationID.Caller.USER);
        event.getVerticalID().setLinkID("db");
        event.getHorizontalID().setLinkID("l\u00ednk".getBytes(StandardCharsets.UTF_8));
        event.getVerticalContext().put("k v", "x,y:z");
        event.getHorizontalContext().put("host", "web-1");
        event.getVerticalID().getStitchIDs().put("sql", "SELECT 1");
        event.getHorizontalID().getStitchIDs().put("msg", "m-1");
        event.getInstanceID().getTransactionData().put("user", "Zo\u00eb");
        server.track(event);
        server.close();

        // OUTBOUND_FINISHED is sent as 6, blocked true as 1, DB2 as 11 and USER as 200. The
        // captured group starts at the space after event:.
        assertEquals(" type=6 sec=1700000000 usec=123456 blocked=1 verticalCaller=11 horizontalCaller=200"
            + " verticalLinkID=\"db\" horizontalLinkID=\"l\u00ednk\" transactionID=\"tx 1,a:b=c%\u00e9\""
            + " verticalContext={\"k v\"=\"x,y:z\"} horizontalContext={\"host\"=\"web-1\"}"
            + " verticalStitchIDs={\"sql\"=\"SELECT 1\"} horizontalStitchIDs={\"msg\"=\"m-1\"}"
            + " transactionData={\"user\"=\"Zo\u00eb\"}",
            awaitLine("event:( type=6 .*)").group(1));
    }

    @Test
    public void getTokenReturnsTheTokenTheAgentWroteToTheTokenFile() throws Exception {
        File tokenFile = File.createTempFile("gardalin-token", ".txt");
        tokenFile.deleteOnExit();
        Server server = ServerFactory.getServer(address);
        server.setTokenFile(tokenFile.getPath());
        int token = server.getToken();
        server.close();
        // The agent writes the token as bare decimal text when the session opens, so the file
        // equals the returned token.
        assertEquals(Integer.toString(token), Files.readString(tokenFile.toPath()));
    }

    @Test
    public void connectionSettingsAreCheckedAndAppliedAtTheNextSession() throws Exception {
        Server server = ServerFactory.getServer(address);
        assertThrows(IllegalArgumentException.class, () -> server.setConnectTimeout(-1));
        // Each connection setting rejects negatives and 0x100000000 (2^32), and the queue size
        // rejects 65536; 65535 is accepted further down.
        assertThrows(IllegalArgumentException.class, () -> server.setConnectTimeout(0x100000000L));
        assertThrows(IllegalArgumentException.class, () -> server.setConnectRetries(-1));
        assertThrows(IllegalArgumentException.class, () -> server.setConnectRetries(0x100000000L));
        assertThrows(IllegalArgumentException.class, () -> server.setConnectRetryInterval(-1));
        assertThrows(IllegalArgumentException.class, () -> server.setConnectRetryInterval(0x100000000L));
        assertThrows(IllegalArgumentException.class, () -> server.setQueueSize(-1));
        assertThrows(IllegalArgumentException.class, () -> server.setQueueSize(65536));

        server.track(event(server, "settings"));
        // Once track has opened a session, the token file and queue size are refused and keep
        // their unset values.
        assertThrows(Exception.class, () -> server.setTokenFile("refused.txt"));
        assertThrows(Exception.class, () -> server.setQueueSize(7));
        assertNull(server.getTokenFile());
        assertEquals(0, server.getQueueSize());

        server.close();
        String tokenFile = File.createTempFile("gardalin-settings", ".txt").getPath();
        server.setTokenFile(tokenFile);
        server.setQueueSize(65535);
        server.track(event(server, "settings"));
        server.close();
        // The new settings appear in the next session's opening line. Pattern.quote stops
        // characters in the temp path from acting as regex syntax.
        awaitLine("opened: version=1 queueSize=65535 tokenFile=\"" + Pattern.quote(tokenFile) + "\"");
        new File(tokenFile).delete();
    }

    @Test
    public void closeEndsTheSessionAndTheNextTrackOpensANewOne() throws Exception {
        Server server = ServerFactory.getServer(address);
        server.track(event(server, "first"));
        String first = awaitLine("session (\\d+) event:.*transactionID=\"first\"").group(1);
        server.close();
        assertTrue(server.isClosed());
        // Waiting for the agent's closed line confirms that close ended the connection before the
        // next track.
        awaitLine("session " + first + " closed");

        server.track(event(server, "second"));
        assertFalse(server.isClosed());
        assertNotEquals(first, awaitLine("session (\\d+) event:.*transactionID=\"second\"").group(1));
        server.close();
    }

    @Test
    public void trackFailsAfterItsRetriesWithNoAgentAndRefusesNull() throws Exception {
        int port;
        // Binding port 0 and then closing the socket gives a port with nothing listening on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Server server = ServerFactory.getServer("localhost:" + port);
        assertThrows(IllegalArgumentException.class, () -> server.track(null));
        server.setConnectRetries(2);
        server.setConnectRetryInterval(200);
        server.setConnectTimeout(1000);

        long start = System.nanoTime();
        assertThrows(GARDALINException.class, () -> server.track(event(server, "lost")));
        // Two retries 200 ms apart put at least 400 ms between the start and the failure.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(400));
        // A failed connect leaves the server closed.
        assertTrue(server.isClosed());
    }
}
