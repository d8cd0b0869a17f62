/*
 * Tests Dispatcher. With a capacity, put evicts the oldest key and returns that key, and a null
 * value still counts as present. takePending returns key/value rows put since the last take,
 * newest first, and resets count while the entries stay readable through get.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DispatcherTest {

    @Test
    public void boundedMapDropsTheOldestAndAnswersItsKey() {
        Dispatcher d = new Dispatcher(2);
        assertNull(d.put("a", "1"));
        assertNull(d.put("b", "2"));
        // Putting "a" again returns null and makes it the newest entry, so "b" is now the oldest
        // and is the one that "c" evicts.
        assertNull(d.put("a", "3"));
        assertEquals("b", d.put("c", "4"));
        assertNull(d.get("b"));
        assertEquals("3", d.get("a"));
        d.put("n", null);
        assertTrue(d.containsKey("n"));
    }

    @Test
    public void takePendingHandsBackWhatWasPutSinceTheLastTakeNewestFirst() {
        Dispatcher d = new Dispatcher();
        d.put(new Integer(1), "x");
        d.put(new Integer(2), "y");
        assertEquals(2, d.count);
        Object[][] rows = d.takePending();
        assertEquals(2, rows.length);
        assertEquals(new Integer(2), rows[0][0]);
        assertEquals("x", rows[1][1]);
        assertEquals(0, d.count);
        d.put(new Integer(3), "z");
        rows = d.takePending();
        assertEquals(1, rows.length);
        assertEquals("z", rows[0][1]);
        assertEquals("x", d.get(new Integer(1)));
        assertEquals(0, d.takePending().length);
    }
}
