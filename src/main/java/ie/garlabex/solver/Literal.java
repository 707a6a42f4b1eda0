/*
 * Interns literals: getLiteral builds both polarities of a variable once, caches them, and links
 * each to the other, so not() is a field read and repeated calls return the same objects. Equality
 * and hashing go by sign and variable; negative literals hash with an offset so the two polarities
 * differ. Printing follows Clause.clikePrinting.
 */
package ie.garlabex.solver;

import java.util.HashMap;

public class Literal {
    private boolean sign;
    private Variable v;
    private Literal notLit;


    private Literal(boolean sign, Variable v) {
        this.sign = sign;
        this.v = v;
    }

    /**
     * Per variable, index 0 holds the negative and index 1 the positive literal.
     */
    private static HashMap<Variable, Literal[]> litCache = new HashMap<Variable, Literal[]>();

    public static Literal getLiteral(boolean sign, Variable v) {
        Literal[] lp = litCache.get(v);
        if (lp == null) {
            lp = new Literal[] {new Literal(false, v), new Literal(true, v)};
            lp[0].notLit = lp[1];
            lp[1].notLit = lp[0];

            litCache.put(v,lp);
        }
        return sign ? lp[1] : lp[0];
    }

    public Literal not() {
        return notLit;
    }

    public Variable getVariable() {
        return v;
    }

    public boolean getSign() {
        return sign;
    }

    public boolean equals(Object o) {
        Literal ol = (Literal)  o;
        return (ol.sign == this.sign) && v.equals (ol.v);
    }

    public int hashCode() {
        // The offset gives the two polarities of one variable different hashes.
        return  sign ? v.hashCode() : 777777 + v.hashCode();
    }

    public String toString() {
        if (Clause.clikePrinting) {
            return sign ? v.toString() : "!" + v;
        } else {
            return sign ? "+" + v : "-"+v;
        }

    }

}
