/*
 * Tracks the STARTED and FINISHED events of one transaction, then prints the token.
 * Run: java -cp target/gardalin.jar examples/TrackTransaction.java localhost:5455
 */
import java.io.File;

import gardalin.AssociationID;
import gardalin.Event;
import gardalin.Server;
import gardalin.ServerFactory;

public class TrackTransaction {
    public static void main(String[] args) throws Exception {
        // The first argument, such as localhost:5455, is the agent address; without one, null is
        // passed to ServerFactory.
        Server server = ServerFactory.getServer(args.length > 0 ? args[0] : null);
        // The agent writes the token to this file.
        server.setTokenFile(new File("gardalin-token.txt").getAbsolutePath());

        // Both events come from orderEvent with the same transaction ID and identifiers, so they
        // describe one transaction. The token file is set before this first track because, as
        // ServerTest shows, settings are refused once a session is open.
        server.track(orderEvent(server, Event.Type.STARTED));
        server.track(orderEvent(server, Event.Type.FINISHED));

        System.out.println("token: " + server.getToken());
        // Closing ends the session that the first track opened.
        server.close();
    }

    /**
     * type is one of the Event.Type int constants, and setType throws IllegalArgumentException for
     * any value outside them.
     */
    private static Event orderEvent(Server server, int type) {
        Event event = server.createEvent();
        event.setType(type);
        event.getInstanceID().setTransactionID("order-1001");
        event.getInstanceID().getTransactionData().put("customer", "Zoë Müller");
        event.getHorizontalID().setCallerID(AssociationID.Caller.WSA);
        event.getHorizontalID().setLinkID("checkout");
        event.getHorizontalID().getStitchIDs().put("messageID", "msg-77");
        event.getVerticalID().setCallerID(AssociationID.Caller.DB2);
        event.getVerticalID().setLinkID("orders-db");
        event.getVerticalID().getStitchIDs().put("statement", "INSERT ORDER");
        event.getHorizontalContext().put("host", "web-1");
        event.getVerticalContext().put("table", "ORDERS");
        return event;
    }
}
