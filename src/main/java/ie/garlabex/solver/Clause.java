/*
 * Represents a disjunction of literals, keeping a HashSet for membership, equality and hashing
 * alongside an ArrayList that records first-insertion order for iteration. Each constructor fills
 * both through unsafeAdd and then computes two cached values: whether the clause is a tautology,
 * and its hash. No method shown changes the literals after construction, so those caches stay
 * valid. Static helpers build new clauses by union, resolution, renaming or parsing, and each
 * result goes through the constructor, which drops duplicate literals. Two print styles are
 * available, chosen by a global flag that Literal also reads.
 */
package ie.garlabex.solver;

import ie.garlabex.miko.utils.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Clause implements Iterable<Literal> {


    /**
     * Global switch read by both Clause.toString and Literal.toString; true gives the "a | !b;"
     * style and false gives "[+a -b]".
     */
    public static boolean clikePrinting = false;

    /**
     * lits supplies the value used by equals and hashCode; litsArray keeps insertion order, and
     * unsafeAdd keeps the two in step.
     */
    private Set<Literal> lits;
    private ArrayList<Literal> litsArray;


    private int hashCode;
    private boolean isTrue;

    public Clause() {
        lits = new HashSet<Literal>();
        litsArray =  new ArrayList<Literal>();
        updateCaches();
    }

    public Clause(Iterable<Literal> lits) {
        this.lits = new HashSet<Literal>();
        litsArray =  new ArrayList<Literal>();
        for (Literal l: lits) {
            unsafeAdd(l);
        }
        updateCaches();
    }

    public Clause(Literal... lits) {
        this.lits = new HashSet<Literal>(lits.length);
        litsArray =  new ArrayList<Literal>(lits.length);
        for (Literal l: lits) {
            unsafeAdd(l);
        }
        updateCaches();
    }

    /**
     * Iterates in insertion order, whereas getLiterals and both toString forms follow HashSet
     * order.
     */
    public Iterator<Literal> iterator() {
        return litsArray.iterator();
    }

    private static Literal[] emptyArr = new Literal[0];

    public Literal[] getLiterals() {
        return lits.toArray(emptyArr);
    }

    /**
     * Returns the first literal inserted, or null for an empty clause.
     */
    public Literal pickLiteral() {
        for (Literal l: this) {
            return l;
        }
        return null;
    }

    public int size() {
        return lits.size();
    }

    @Override
    public boolean equals(Object o) {
        Clause oc = (Clause) o;
        // Two tautologies are equal whatever their literals; otherwise the literal sets must
        // match, which agrees with the single hash shared by every tautology.
        if ( oc.isTrue ^ isTrue)
            return false;
        return (isTrue || lits.equals(oc.lits));
    }

    public int hashCode() {
        return hashCode;
    }

    public boolean isTrue() {
        return isTrue;
    }

    /**
     * Because the set holds each literal once, meeting a variable twice means both signs occur, so
     * [+a -a +b] is true; an empty clause is not.
     */
    private boolean computeIsTrue() {
        assert lits instanceof Set;
        HashSet<Variable> seen = new HashSet<Variable>();
        for (Literal l: lits ){
            Variable v = l.getVariable();
            if (seen.contains(v))
                return true;
            seen.add(v);
        }
        return false;
    }

    public String toString(){
        if (clikePrinting) {
            return toStringC();
        } else {
            return toStringMath();
        }
    }

    /**
     * Given two clauses and a variable, returns the literals of both clauses
     * except those on the variable.
     */
    public static Set<Literal> resolve(Iterable<Literal> c1, Iterable<Literal> c2, Variable v){
        // Every literal on v is dropped from both sides, so c1=[+a +x], c2=[-x +b], v=x gives {+a,
        // +b}; a literal found in both inputs appears once.
        Set<Literal> lits = new HashSet<Literal>();

        for (Literal l: c1)
            if (!l.getVariable().equals(v))
                lits.add(l);

        for (Literal l: c2)
            if (!l.getVariable().equals(v))
                lits.add(l);

        return lits;

    }

    /**
     * Skips updateCaches, so each caller runs it after its last add.
     */
    private boolean unsafeAdd(Literal l) {
        if (!lits.contains(l)) {
            litsArray.add(l);
            lits.add(l);
            return true;
        } else {
            return false;
        }
    }

    /**
     * With clikePrinting set, [+a -b] prints as a | !b; with literal order following the HashSet.
     */
    private String toStringC() {
        String retv = "";
        boolean first = true;
        for (Literal l:lits) {
            if (first)
                first = false;
            else
                retv = retv + " | ";
            retv = retv +l.toString();
        }
        retv = retv + ";";
        return retv;

    }

    /**
     * Space-separated literals in brackets; an empty clause prints as [].
     */
    public String toStringMath() {
        String retv = "[";
        boolean first = true;
        for (Literal l:lits) {
            if (first)
                first = false;
            else
                retv = retv + " ";
            retv = retv +l.toString();
        }
        retv = retv + "]";

        return retv;
    }


    /**
     * A literal in both inputs is kept once, and opposite literals across the inputs make the
     * result a tautology.
     */
    public static Clause or(Clause c1, Clause c2) {
        Set<Literal> lits = new HashSet<Literal>(c1.size() + c2.size());
        lits.addAll(c1.lits);
        lits.addAll(c2.lits);
        return new Clause(lits);
    }

    /**
     * Keeps each sign while renaming; the constructor drops repeats, so [+a +b] with b renamed to
     * a becomes [+a], and [+a -b] becomes a tautology.
     */
    public static Clause subst(Clause c, Variable dest, Variable src) {
        Literal[] newLits = new Literal[c.size()];
        int i = 0;
        for ( Literal l: c ) {
            Variable lv = l.getVariable();
            if (lv.equals(src)) {
                newLits[i] = Literal.getLiteral(l.getSign(), dest);
            } else {
                newLits[i] = l;
            }
            i++;
        }
        return new Clause(newLits);
    }

    /**
     * Variables with no map entry keep their literal.
     */
    public static Clause subst(Clause c, Map<Variable, Variable> m) {
        Literal[] newLits = new Literal[c.size()];
        int i = 0;
        for ( Literal l: c ) {
            Variable lv = l.getVariable();
            Variable nv = m.get(lv);
            if (nv != null ) {
                newLits[i] = Literal.getLiteral(l.getSign(), nv);
            } else {
                newLits[i] = l;
            }
            i++;
        }
        return new Clause(newLits);
    }

    /**
     * Maps whole literals, so an entry can also flip a sign; unmapped literals are kept.
     */
    public static Clause substLit(Clause c, Map<Literal, Literal> m) {
        Literal[] newLits = new Literal[c.size()];
        int i = 0;
        for ( Literal oldLit: c ) {
            Literal newLit = m.get(oldLit);
            newLits[i] = (newLit == null) ? oldLit : newLit;
            i++;
        }
        return new Clause(newLits);
    }

    /**
     * Encodes a implies b as the clause (not a or b).
     */
    public static Clause createImplies(Variable a, Variable b){
        return new Clause(Literal.getLiteral(false, a), Literal.getLiteral(true, b));
    }

    /**
     * Encodes that a and b are not both true: (not a or not b).
     */
    public static Clause createExcl(Variable a, Variable b){
        return new Clause(Literal.getLiteral(false, a), Literal.getLiteral(false, b));
    }

    private void updateHashCodeCache() {
        if(isTrue)
            hashCode = 131713;
        else
            hashCode = lits.hashCode();
    }


    private void updateIsTrueCache() {
        isTrue = computeIsTrue();
    }

    /**
     * isTrue must be computed first because the hash depends on it.
     */
    private void updateCaches() {
        updateIsTrueCache();
        updateHashCodeCache();
    }


    /**
     * Parses text such as "+a -b c": an optional sign, where none means positive, followed by
     * letters or digits, with whitespace between literals.
     */
    public static Clause fromString(String s) {
        int pos = 0;
        List<Literal> lits = new ArrayList<Literal>();
        s = Strings.trimWhiteSpace(s);
        while (pos < s.length()){
            // the string is trimmed, so a literal always follows the whitespace
            while (Character.isWhitespace(s.charAt(pos)))
                pos++;
            boolean sign = s.charAt(pos) != '-';
            if (s.charAt(pos) == '+' || s.charAt(pos) == '-') {
                pos ++;
            }
            String id = "";
            // A name stops at the first non-alphanumeric character; anything there other than
            // whitespace or a sign makes the next pass throw.
            while (pos < s.length() && Character.isLetterOrDigit(s.charAt(pos))) {
                id = id + s.charAt(pos);
                pos++;
            }
            if (id.isEmpty())
                throw new IllegalArgumentException("Variable name expected at " + pos + " in " + s);
            Variable v = Variable.getVariable(id);
            Literal l = Literal.getLiteral(sign,v);
            lits.add(l);
        }
        return new Clause(lits);
    }


}
