package ie.garlabex.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class SolverTest {

    @Test
    public void builtInExampleIsSatisfiable() throws Exception {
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
        assertNull(Solver.isModel(model, cls));

        model.put(Variable.getVariable("a"), true);
        assertEquals(Collections.singleton(cls.get(1)), Solver.isModel(model, cls));
        model.remove(Variable.getVariable("d"));
        assertEquals(2, Solver.isModel(model, cls).size());
    }

    /**
     * Six pigeons in five holes take enough conflicts to prune learned clauses and to restart.
     */
    @Test
    public void proofOfPigeonholeIsUnsatisfiableSubsetOfInput() {
        List<Clause> cls = new ArrayList<Clause>();
        for (int p = 0; p < 6; p++) {
            String c = "";
            for (int h = 0; h < 5; h++)
                c += " p" + p + "h" + h;
            cls.add(Clause.fromString(c));
        }
        for (int h = 0; h < 5; h++)
            for (int p = 0; p < 6; p++)
                for (int q = p + 1; q < 6; q++)
                    cls.add(Clause.createExcl(Variable.getVariable("p" + p + "h" + h),
                            Variable.getVariable("p" + q + "h" + h)));
        Solver s = new Solver();
        s.init(cls);
        assertFalse(s.solve());
        Set<Clause> proof = s.computeProof();
        assertTrue(cls.containsAll(proof));

        Solver again = new Solver();
        again.init(proof);
        assertFalse(again.solve());
    }
}
