package ie.garlabex.solver.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Binary heap with the greatest element by the comparator on top. A map from element to position
 * lets remove, bump and bumpDown find an element without a scan.
 */
public class Heap<T> {

    private ArrayList<T> items = new ArrayList<T>();
    private Map<T, Integer> positions = new HashMap<T, Integer>();
    private Comparator<T> comparator;

    public Heap(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    public void enque(T t) {
        items.add(t);
        up(items.size() - 1);
    }

    /**
     * Returns the top, or null when the heap is empty.
     */
    public T peek() {
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Returns the element at position i of the heap's array.
     */
    public T peek(int i) {
        return items.get(i);
    }

    public void remove(T t) {
        int i = positions.remove(t);
        T last = items.remove(items.size() - 1);
        if (i < items.size()) {
            place(last, i);
            down(up(i));
        }
    }

    /**
     * The element's key grew.
     */
    public void bump(T t) {
        up(positions.get(t));
    }

    /**
     * The element's key shrank.
     */
    public void bumpDown(T t) {
        down(positions.get(t));
    }

    private void place(T t, int i) {
        items.set(i, t);
        positions.put(t, i);
    }

    /**
     * Moves the element at i up while it is greater than its parent; returns where it stops.
     */
    private int up(int i) {
        T t = items.get(i);
        while (i > 0) {
            int parent = (i - 1) / 2;
            if (comparator.compare(t, items.get(parent)) <= 0)
                break;
            place(items.get(parent), i);
            i = parent;
        }
        place(t, i);
        return i;
    }

    private void down(int i) {
        T t = items.get(i);
        while (true) {
            int child = 2 * i + 1;
            if (child >= items.size())
                break;
            if (child + 1 < items.size()
                    && comparator.compare(items.get(child + 1), items.get(child)) > 0)
                child++;
            if (comparator.compare(items.get(child), t) <= 0)
                break;
            place(items.get(child), i);
            i = child;
        }
        place(t, i);
    }
}
