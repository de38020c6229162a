/*
 * Stand-in for the agent that the library sends events to; the real one cannot be had.
 * Run: java stubs/agent/Agent.java [port]   (default 5455, the native stand-in's default; 0 picks a free one)
 * It listens on loopback only, one thread a connection, and prints each session's opening,
 * each event in readable form and the session's end. At a session's opening it draws a random
 * token, writes it to the session's token file when one is given, and answers TOKEN with it.
 * The lines it reads are those of stubs/native/gardalin_stub.c.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class Agent {
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final AtomicInteger SESSIONS = new AtomicInteger();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5455;
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        OUT.println("agent listening on port " + listener.getLocalPort());
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        int session = SESSIONS.incrementAndGet();
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            int token = RANDOM.nextInt(Integer.MAX_VALUE);
            for (String line; (line = in.readLine()) != null; ) {
                String[] fields = line.split(" ");
                if (fields[0].equals("OPEN")) {
                    for (String field : fields) {
                        if (field.startsWith("tokenFile=")) {
                            Files.writeString(Paths.get(text(field.substring(10))), Integer.toString(token));
                        }
                    }
                    OUT.println("session " + session + " opened:" + readable(fields));
                } else if (fields[0].equals("TRACK")) {
                    OUT.println("session " + session + " event:" + readable(fields));
                } else if (fields[0].equals("TOKEN")) {
                    out.write((token + "\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    OUT.println("session " + session + " token: " + token);
                } else {
                    OUT.println("session " + session + " unknown line: " + line);
                }
            }
        } catch (IOException e) {
            OUT.println("session " + session + " failed: " + e);
        }
        OUT.println("session " + session + " closed");
    }

    /** Shows each name=value field with its text decoded; maps as {key="value", ...}. */
    private static String readable(String[] fields) {
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i < fields.length; i++) {
            int equals = fields[i].indexOf('=');
            String name = fields[i].substring(0, equals);
            String value = fields[i].substring(equals + 1);
            shown.append(' ').append(name).append('=');
            if (name.endsWith("Context") || name.endsWith("StitchIDs") || name.equals("transactionData")) {
                String separator = "{";
                for (String entry : value.split(",")) {
                    String[] pair = entry.split(":", -1);
                    shown.append(separator).append('"').append(text(pair[0])).append("\"=\"").append(text(pair[1])).append('"');
                    separator = ", ";
                }
                shown.append('}');
            } else if (name.endsWith("ID") || name.equals("tokenFile")) {
                shown.append('"').append(text(value)).append('"');
            } else {
                shown.append(value);
            }
        }
        return shown.toString();
    }

    /** Decodes %XX escapes into bytes and reads them as UTF-8. */
    private static String text(String escaped) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            if (c == '%') {
                bytes.write(Integer.parseInt(escaped.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
