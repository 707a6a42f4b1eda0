package ie.garlabex.solver;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable integer per variable. The Int holders are changed in place, so inc, dec and mult need an
 * earlier put for that variable.
 */
public class VariableInteger {

    public void put(Variable v, int i) {
        vi.put(v, new Int(i));
    }

    public Integer get(Variable v) {
        return vi.get(v).i;
    }

    private Map<Variable, Int> vi = new HashMap<Variable, Int>(300);

    public int inc(Variable v) {
        Int i = vi.get(v);
        return ++i.i;
    }

    public int dec(Variable v) {
        Int i = vi.get(v);
        return --i.i;
    }

    /**
     * Truncates toward zero, as ClauseInteger.mult does.
     */
    public int mult(Variable v, double k) {
        Int i = vi.get(v);
        i.i = (int) (k * i.i);
        return i.i;
    }

}
