package ie.garlabex.solver.utils;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * List kept in order, the greatest element by the comparator first. Removing or bumping an
 * element that is not in the list does nothing.
 */
public class SortedList<T> {

    private ArrayList<T> items = new ArrayList<T>();
    private Comparator<T> comparator;

    public SortedList(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    /**
     * Inserts t after every element that is not less than it.
     */
    public void insert(T t) {
        int lo = 0;
        int hi = items.size();
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (comparator.compare(items.get(mid), t) >= 0)
                lo = mid + 1;
            else
                hi = mid;
        }
        items.add(lo, t);
    }

    /**
     * The element's key grew, so it moves forward past the elements that are now less than it.
     */
    public void bump(T t) {
        int i = items.indexOf(t);
        if (i < 0)
            return;
        while (i > 0 && comparator.compare(items.get(i - 1), t) < 0) {
            items.set(i, items.get(i - 1));
            i--;
        }
        items.set(i, t);
    }

    public void remove(T t) {
        items.remove(t);
    }

    public T get(int i) {
        return items.get(i);
    }

    public int size() {
        return items.size();
    }

    /**
     * Later elements shift left.
     */
    public void removeAt(int i) {
        items.remove(i);
    }

    /**
     * Drops every element from index i on.
     */
    public void wipeFrom(int i) {
        if (i < items.size())
            items.subList(i, items.size()).clear();
    }
}
