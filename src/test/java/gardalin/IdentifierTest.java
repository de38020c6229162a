/*
 * Checks the limits of InstanceIDImpl's transaction ID and of AssociationIDImpl's caller and link
 * IDs. IDs are kept as UTF-8 bytes, can be set as a String or as bytes, and have byte-length caps,
 * while caller IDs are range-checked strictly or loosely.
 */
package gardalin;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import gardalin.impl.AssociationIDImpl;
import gardalin.impl.InstanceIDImpl;

public class IdentifierTest {
    @Test
    public void transactionIdIsUtf8UpTo65535BytesWithItsData() {
        InstanceID id = new InstanceIDImpl();
        assertNull(id.getTransactionID());
        id.setTransactionID("tx-\u00e9");
        assertArrayEquals("tx-\u00e9".getBytes(StandardCharsets.UTF_8), id.getTransactionIDBytes());
        // The byte form is read back as UTF-8 when the ID is fetched as a String.
        id.setTransactionID("b\u00fc".getBytes(StandardCharsets.UTF_8));
        assertEquals("b\u00fc", id.getTransactionID());

        id.setTransactionID(new byte[65535]);
        assertThrows(IllegalArgumentException.class, () -> id.setTransactionID(new byte[65536]));
        // The cap counts UTF-8 bytes, not characters: 32767 two-byte é plus a makes 65535 bytes
        // and passes, while 32768 é makes 65536 bytes and fails.
        id.setTransactionID("\u00e9".repeat(32767) + "a");
        assertThrows(IllegalArgumentException.class, () -> id.setTransactionID("\u00e9".repeat(32768)));
        assertEquals(65535, id.getTransactionIDBytes().length);
        // The cast picks the String overload, and null clears the ID.
        id.setTransactionID((String) null);
        assertNull(id.getTransactionIDBytes());

        id.getTransactionData().put("user", "alice");
        assertEquals("alice", id.getTransactionData().get("user"));
    }

    @Test
    public void strictCallerIdsAreTheNamedOnesAndTheUserRange() {
        AssociationID strict = new AssociationIDImpl();
        assertEquals(AssociationID.Caller.ANY, strict.getCallerID());
        strict.setCallerID(AssociationID.Caller.WRM);
        // 255 is accepted while 19, 199, 256 and -1 are not, so strict mode allows the named
        // callers and a user range that ends at 255; ServerTest sends USER as 200.
        strict.setCallerID(255);
        assertThrows(IllegalArgumentException.class, () -> strict.setCallerID(19));
        assertThrows(IllegalArgumentException.class, () -> strict.setCallerID(199));
        assertThrows(IllegalArgumentException.class, () -> strict.setCallerID(256));
        assertThrows(IllegalArgumentException.class, () -> strict.setCallerID(-1));
        assertEquals(255, strict.getCallerID());

        // With false, values such as 100 and 1000 pass, but negatives are still refused.
        AssociationID lax = new AssociationIDImpl(false);
        lax.setCallerID(100);
        lax.setCallerID(1000);
        assertEquals(1000, lax.getCallerID());
        assertThrows(IllegalArgumentException.class, () -> lax.setCallerID(-1));
    }

    @Test
    public void linkIdIsUtf8UpTo255BytesWithStitchIds() {
        AssociationID id = new AssociationIDImpl();
        assertNull(id.getLinkID());
        id.setLinkID("link-\u00e9");
        assertArrayEquals("link-\u00e9".getBytes(StandardCharsets.UTF_8), id.getLinkIDBytes());
        id.setLinkID("\u00fc".getBytes(StandardCharsets.UTF_8));
        assertEquals("\u00fc", id.getLinkID());

        // 127 é take 254 bytes, so adding a brings the link ID exactly to its 255-byte cap.
        id.setLinkID("\u00e9".repeat(127) + "a");
        assertThrows(IllegalArgumentException.class, () -> id.setLinkID("\u00e9".repeat(128)));
        assertThrows(IllegalArgumentException.class, () -> id.setLinkID(new byte[256]));
        assertEquals(255, id.getLinkIDBytes().length);
        id.setLinkID((byte[]) null);
        assertNull(id.getLinkID());

        id.getStitchIDs().put("order", "42");
        assertEquals("42", id.getStitchIDs().get("order"));
    }
}
