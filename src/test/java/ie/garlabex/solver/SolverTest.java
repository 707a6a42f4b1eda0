/*
 * Drives Solver directly: init loads a clause list, solve reports whether it is satisfiable, and
 * getModel or computeProof then reads the result. Models are checked with Solver.isModel. Proofs
 * are checked as subsets of the input and by solving them again with a new Solver, which must also
 * fail. Two tests read the private clauseData and varData fields by reflection, to check the
 * learned clauses after solving and the unipolar literal sets after direct calls.
 */
package ie.garlabex.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class SolverTest {

    @Test
    public void builtInExampleIsSatisfiable() throws Exception {
        // With no arguments Solver.main is expected to solve a built-in example made of these
        // three clauses.
        String out = MainTest.capture(false, () -> Solver.main(new String[0]));
        MainTest.assertSatisfies(out, "-v0 v1", "-v1 v2", "-v0 -v2");
    }

    @Test
    public void modelOfSatisfiableSetPassesIsModel() {
        List<Clause> cls = Arrays.asList(Clause.fromString("a b"), Clause.fromString("-a"),
                Clause.fromString("-b c"), Clause.fromString("-c -d"));
        Solver s = new Solver();
        s.init(cls);
        assertTrue(s.solve());
        Map<Variable, Boolean> model = s.getModel();
        // isModel returns null when every clause holds, otherwise the set of clauses that fail.
        assertNull(Solver.isModel(model, cls));

        // The model is forced: -a makes a false, [a b] then makes b true, [-b c] makes c true and
        // [-c -d] makes d false. Setting a true breaks only [-a].
        model.put(Variable.getVariable("a"), true);
        assertEquals(Collections.singleton(cls.get(1)), Solver.isModel(model, cls));
        // With c true and d gone, [-c -d] fails as well, so two clauses fail.
        model.remove(Variable.getVariable("d"));
        assertEquals(2, Solver.isModel(model, cls).size());
    }

    private static List<Clause> sixPigeonsInFiveHoles() {
        List<Clause> cls = new ArrayList<Clause>();
        // One clause per pigeon saying it is in some hole: six clauses of five literals.
        for (int p = 0; p < 6; p++) {
            String c = "";
            for (int h = 0; h < 5; h++)
                c += " p" + p + "h" + h;
            cls.add(Clause.fromString(c));
        }
        // For each hole, every pair of the six pigeons is excluded: 5 × 15 = 75 clauses, 81 in
        // all. Six pigeons cannot fit in five holes, so the set is unsatisfiable.
        for (int h = 0; h < 5; h++)
            for (int p = 0; p < 6; p++)
                for (int q = p + 1; q < 6; q++)
                    cls.add(Clause.createExcl(Variable.getVariable("p" + p + "h" + h),
                            Variable.getVariable("p" + q + "h" + h)));
        return cls;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared in
        // Solver itself.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Six pigeons in five holes take enough conflicts to prune learned clauses and to restart.
     */
    @Test
    public void proofOfPigeonholeIsUnsatisfiableSubsetOfInput() {
        List<Clause> cls = sixPigeonsInFiveHoles();
        Solver s = new Solver();
        s.init(cls);
        assertFalse(s.solve());
        Set<Clause> proof = s.computeProof();
        // The proof may use only input clauses, and re-solving it must fail too.
        assertTrue(cls.containsAll(proof));

        Solver again = new Solver();
        again.init(proof);
        assertFalse(again.solve());
    }

    /**
     * Each learned clause is either a reason of an assigned variable or can be pruned.
     */
    @Test
    public void backtrackingLetsLearnedReasonsBePruned() throws Exception {
        Solver s = new Solver();
        s.init(sixPigeonsInFiveHoles());
        assertFalse(s.solve());
        ClauseData clauseData = (ClauseData) field(s, "clauseData");
        VarData varData = (VarData) field(s, "varData");
        Set<Clause> unlocked = new HashSet<Clause>();
        // SortedList offers only get and size, so its elements are copied by index.
        for (int i = 0; i < clauseData.unlockedLearned.size(); i++)
            unlocked.add(clauseData.unlockedLearned.get(i));
        for (Clause c : clauseData.learnedClauses) {
            boolean reason = false;
            for (Literal l : c)
                reason |= varData.getReason(l.getVariable()) == c;
            assertTrue(c.toString(), reason || unlocked.contains(c));
        }
    }

    /**
     * Deciding p and q before r learns [-p -q], which is later the conflict at level 0; the proof
     * must keep the two clauses it came from. The search is random, so it is run many times.
     */
    @Test
    public void proofKeepsTheClausesOfALearnedFinalConflict() {
        List<Clause> cls = Arrays.asList(Clause.fromString("-p -q g"), Clause.fromString("-p -q -g"),
                Clause.fromString("-r p"), Clause.fromString("-r q"), Clause.fromString("r s"),
                Clause.fromString("r -s"));
        // The clause set is unsatisfiable under any search order: [r s] and [r -s] force r, r
        // forces p and q through [-r p] and [-r q], and with p and q the first two clauses clash
        // on g.
        for (int i = 0; i < 200; i++) {
            Solver s = new Solver();
            s.init(cls);
            assertFalse(s.solve());
            Solver again = new Solver();
            again.init(s.computeProof());
            assertFalse(again.solve());
        }
    }

    /**
     * Satisfying [a b] makes -a and -b unipolar; once it is unsatisfied again only a and b are.
     */
    @Test
    public void clauseUnsatisfiedAgainEndsUnipolarOfTheNegations() throws Exception {
        Solver s = new Solver();
        Clause c = Clause.fromString("ua ub");
        s.init(Collections.singletonList(c));
        ClauseData clauseData = (ClauseData) field(s, "clauseData");
        // Copied before the calls, because the live set changes in place and is compared against
        // this snapshot later.
        Set<Literal> unipolars = new HashSet<Literal>(clauseData.unipolars);
        clauseData.makeClauseSAT(c);
        // The four are ua and ub from the start plus -ua and -ub added when the clause is
        // satisfied.
        assertEquals(4, clauseData.unipolars.size());
        clauseData.makeClauseUNSAT(c);
        assertEquals(unipolars, clauseData.unipolars);
        // openUnipolars is expected to end with the same literals.
        assertEquals(unipolars, clauseData.openUnipolars);
    }
}
