/*
 * Checks SortedList ordering with a comparator over a keys map. The insert helper records the key
 * before inserting, so the comparator can already read it. contents copies the list through get
 * and size for comparison with an expected order.
 */
package ie.garlabex.solver.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SortedListTest {

    private Map<String, Integer> keys = new HashMap<String, Integer>();
    private SortedList<String> list = new SortedList<String>((a, b) -> keys.get(a) - keys.get(b));

    private void insert(String s, int key) {
        keys.put(s, key);
        list.insert(s);
    }

    private List<String> contents() {
        List<String> retv = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++)
            retv.add(list.get(i));
        return retv;
    }

    @Test
    public void greatestFirstAfterInsertAndBump() {
        insert("b", 2);
        insert("d", 4);
        insert("a", 1);
        insert("c", 3);
        insert("c2", 3);
        // Equal keys keep insertion order: c2, inserted after c with the same key 3, follows it.
        assertEquals(List.of("d", "c", "c2", "b", "a"), contents());

        keys.put("a", 4);
        // a, now key 4, moves past b, c2 and c but stops behind d, whose key is equal, not less.
        list.bump("a");
        assertEquals(List.of("d", "a", "c", "c2", "b"), contents());
        // An element that is not in the list leaves it unchanged.
        list.bump("absent");
        assertEquals(List.of("d", "a", "c", "c2", "b"), contents());
    }

    @Test
    public void removeAtWipeFromAndRemove() {
        for (int i = 0; i < 6; i++)
            insert("e" + i, 10 - i);
        list.removeAt(1);
        assertEquals(List.of("e0", "e2", "e3", "e4", "e5"), contents());
        // An index past the end changes nothing; wipeFrom(3) keeps the first three elements.
        list.wipeFrom(9);
        list.wipeFrom(3);
        assertEquals(List.of("e0", "e2", "e3"), contents());

        // Removing null or an absent element leaves the list unchanged; remove finds elements by
        // equals.
        list.remove(null);
        list.remove("absent");
        list.remove("e2");
        assertEquals(List.of("e0", "e3"), contents());
    }
}
