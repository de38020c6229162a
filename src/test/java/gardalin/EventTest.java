/*
 * Checks EventImpl's type and timestamp. An event starts as HERE with a timestamp taken from the
 * clock, and each setter rejects out-of-range input with IllegalArgumentException while keeping
 * the previous value.
 */
package gardalin;

import static org.junit.Assert.*;

import org.junit.Test;

import gardalin.impl.EventImpl;

public class EventTest {
    @Test
    public void typeIsHereByDefaultAndLimitedToTheNamedTypes() {
        Event event = new EventImpl();
        assertEquals(Event.Type.HERE, event.getType());
        event.setType(Event.Type.ROLLBACK);
        assertEquals(Event.Type.ROLLBACK, event.getType());
        // -1 and 10 fall outside the named types, and the constructor applies the same check.
        assertThrows(IllegalArgumentException.class, () -> event.setType(-1));
        assertThrows(IllegalArgumentException.class, () -> event.setType(10));
        assertThrows(IllegalArgumentException.class, () -> new EventImpl(10));
        assertEquals(Event.Type.ROLLBACK, event.getType());
    }

    @Test
    public void timestampIsTakenAtCreationAndReplacedWithinItsRange() {
        long before = System.currentTimeMillis() / 1000;
        Event event = new EventImpl();
        Timestamp created = event.getTimestamp();
        // Allows one second of slack in case the clock ticks between reading before and creating
        // the event.
        assertTrue(created.getSeconds() >= before && created.getSeconds() <= before + 1);
        // The creation timestamp has millisecond precision, so its microseconds are a multiple of
        // 1000.
        assertEquals(0, created.getMicroseconds() % 1000);

        event.setTimestamp(1700000000L, 999999);
        assertEquals(1700000000L, event.getTimestamp().getSeconds());
        assertEquals(999999, event.getTimestamp().getMicroseconds());
        // The one-argument form sets whole seconds and zeroes the microseconds.
        event.setTimestamp(0);
        assertEquals(0, event.getTimestamp().getSeconds());
        assertEquals(0, event.getTimestamp().getMicroseconds());
        // Setting a timestamp replaces the Timestamp object instead of changing the one returned
        // earlier.
        assertNotSame(created, event.getTimestamp());

        assertThrows(IllegalArgumentException.class, () -> event.setTimestamp(-1));
        assertThrows(IllegalArgumentException.class, () -> event.setTimestamp(-1, 0));
        assertThrows(IllegalArgumentException.class, () -> event.setTimestamp(5, -1));
        assertThrows(IllegalArgumentException.class, () -> event.setTimestamp(5, 1000000));
        assertEquals(0, event.getTimestamp().getSeconds());
    }
}
