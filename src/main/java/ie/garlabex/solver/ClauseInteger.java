/*
 * Maps clauses to mutable Int boxes, so inc, dec and mult change a value in place without another
 * put. get, inc, dec and mult need an existing entry, and keys follow Clause equality, so all
 * tautologies share one entry.
 */
package ie.garlabex.solver;

import java.util.HashMap;
import java.util.Map;

public class ClauseInteger{

    public void put(Clause c, int i) {
        ci.put(c, new Int(i));
    }

    public int get(Clause c) {
        return ci.get(c).i;
    }

    public void remove(Clause c) {
        ci.remove(c);
    }

    private Map<Clause, Int> ci = new HashMap<Clause, Int>(200);

    public int inc(Clause c) {
        Int i = ci.get(c);
        return ++i.i;
    }

     public int dec(Clause c) {
        Int i = ci.get(c);
        return --i.i;
    }

    public String toString() {
        return ci.toString();
    }

    public  int mult(Clause c, double k) {
        Int i = ci.get(c);
        // Truncates toward zero, e.g. 0.8 * 7 gives 5.
        i.i = (int) (k * i.i);
        return i.i;
    }

}
