/*
 * Exercises Clause through its parser and static builders: parsed clauses are compared with
 * literal sets built by lit, and or, subst, resolve, createImplies and createExcl are checked by
 * equality with parsed clauses. Tautologies are expected to equal each other and to share a hash
 * code. One test sets the static clikePrinting flag and resets it in finally, so other tests that
 * print clauses see the default bracket form.
 */
package ie.garlabex.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ClauseTest {

    /**
     * Builds a literal through the getLiteral and getVariable factories; the expected sets below
     * depend on literals with the same sign and name comparing equal.
     */
    private static Literal lit(boolean sign, String name) {
        return Literal.getLiteral(sign, Variable.getVariable(name));
    }

    @Test
    public void fromStringReadsSignsAndSpaces() {
        // Leading and trailing spaces, a tab separator, a '+' prefix and a bare name all parse;
        // the unsigned z is expected as a positive literal.
        Clause c = Clause.fromString("  +x -y\tz ");
        Set<Literal> expected = new HashSet<Literal>();
        expected.add(lit(true, "x"));
        expected.add(lit(false, "y"));
        expected.add(lit(true, "z"));
        // Compared as sets, so the order in which getLiterals returns the literals does not
        // matter.
        assertEquals(expected, new HashSet<Literal>(java.util.Arrays.asList(c.getLiterals())));
        assertEquals(Clause.fromString("x -y z"), c);
    }

    /**
     * The timeout makes the test fail rather than block the run if parsing the underscore never
     * returns.
     */
    @Test(timeout = 5000, expected = IllegalArgumentException.class)
    public void fromStringRejectsACharacterOutsideNames() {
        Clause.fromString("x_y");
    }

    @Test
    public void tautologiesAreAllEqualAndNothingElseIs() {
        Clause t1 = Clause.fromString("a -a b");
        Clause t2 = Clause.fromString("c -c");
        assertTrue(t1.isTrue());
        assertEquals(t1, t2);
        assertEquals(t1.hashCode(), t2.hashCode());
        // A tautology must not equal an ordinary clause, and flipping one sign must make two
        // clauses unequal.
        assertNotEquals(t1, Clause.fromString("a b"));
        assertNotEquals(Clause.fromString("a b"), Clause.fromString("a -b"));
    }

    @Test
    public void orAndSubstMergeOrClash() {
        assertEquals(Clause.fromString("a b"), Clause.or(Clause.fromString("a"), Clause.fromString("b a")));
        assertTrue(Clause.or(Clause.fromString("a"), Clause.fromString("-a")).isTrue());

        Variable a = Variable.getVariable("a");
        Variable b = Variable.getVariable("b");
        // Here subst(c, b, a) puts b where a was: [a b] becomes [b b], which collapses to the
        // single literal b; [a -b] becomes [b -b], a tautology; [-a c] keeps the sign and gives
        // [-b c].
        Clause merged = Clause.subst(Clause.fromString("a b"), b, a);
        assertEquals(1, merged.size());
        assertEquals(Clause.fromString("b"), merged);
        assertTrue(Clause.subst(Clause.fromString("a -b"), b, a).isTrue());
        assertEquals(Clause.fromString("-b c"), Clause.subst(Clause.fromString("-a c"), b, a));
    }

    @Test
    public void resolveDropsTheVariableOnBothSides() {
        // Resolving on a drops a from the first clause and -a from the second; b, present in both,
        // appears once, leaving {b c}.
        Set<Literal> r = Clause.resolve(Clause.fromString("a b"), Clause.fromString("-a c b"),
                Variable.getVariable("a"));
        assertEquals(Clause.fromString("b c"), new Clause(r));
    }

    @Test
    public void impliesExclAndCLikePrinting() {
        Variable a = Variable.getVariable("a");
        Variable b = Variable.getVariable("b");
        assertEquals(Clause.fromString("-a b"), Clause.createImplies(a, b));
        Clause excl = Clause.createExcl(a, b);
        assertEquals(Clause.fromString("-a -b"), excl);
        assertEquals("[-a]", Clause.fromString("-a").toString());
        // Static flag seen by every clause; reset in finally so a failed assertion cannot leave
        // later tests printing the C-like form.
        Clause.clikePrinting = true;
        try {
            assertEquals("!a;", Clause.fromString("-a").toString());
            String s = excl.toString();
            // The two literals may print in either order, so both are accepted.
            assertTrue(s, s.equals("!a | !b;") || s.equals("!b | !a;"));
        } finally {
            Clause.clikePrinting = false;
        }
    }

    @Test
    public void makeFreshNeverReturnsAnExistingVariable() {
        // Taking the name fresh0 first checks that makeFresh does not hand back that existing
        // variable; two calls with the same prefix must also give different variables.
        Variable x0 = Variable.getVariable("fresh0");
        Variable f = Variable.makeFresh("fresh");
        assertNotSame(x0, f);
        assertNotSame(f, Variable.makeFresh("fresh"));
    }
}
