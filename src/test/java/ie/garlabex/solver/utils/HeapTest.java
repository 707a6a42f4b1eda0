/*
 * Checks Heap with a comparator that reads each string's key from the keys map, so changing a key
 * and then calling bump or bumpDown acts as a priority change. Each step checks the top through
 * peek after enque, bump, bumpDown and remove.
 */
package ie.garlabex.solver.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HeapTest {

    private Map<String, Integer> keys = new HashMap<String, Integer>();
    /**
     * Subtracting keys cannot overflow here because every key is small.
     */
    private Heap<String> heap = new Heap<String>((a, b) -> keys.get(a) - keys.get(b));

    @Test
    public void greatestStaysOnTop() {
        assertNull(heap.peek());
        for (int i = 0; i < 10; i++) {
            keys.put("e" + i, (i * 7) % 10); // e7 has 9, e4 8, e1 7, e8 6 ... e0 0
            heap.enque("e" + i);
        }
        assertEquals("e7", heap.peek());

        keys.put("e0", 20);
        heap.bump("e0");
        assertEquals("e0", heap.peek());

        keys.put("e0", -1);
        heap.bumpDown("e0");
        assertEquals("e7", heap.peek());

        // e0 now has key -1, so once e6 and e7 are gone the greatest is e4 with 8.
        heap.remove("e6"); // key 2, from the middle
        heap.remove("e7");
        assertEquals("e4", heap.peek());

        // Taking the top off again and again yields the keys in descending order.
        int last = Integer.MAX_VALUE;
        int count = 0;
        for (String top = heap.peek(); top != null; top = heap.peek(), count++) {
            assertTrue(keys.get(top) <= last);
            last = keys.get(top);
            heap.remove(top);
        }
        // Ten elements enqueued minus the two removed leaves eight pops.
        assertEquals(8, count);
    }
}
