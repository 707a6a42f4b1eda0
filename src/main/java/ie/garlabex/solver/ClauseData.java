/*
 * Keeps per-clause and per-literal bookkeeping for a solver: counts of false and true literals per
 * clause, clause activity, the clauses holding each literal, and how many unsatisfied clauses hold
 * each literal. makeClauseSAT and makeClauseUNSAT move a clause in or out of satClauses and update
 * those literal counts. A literal whose complement occurs in no unsatisfied clause is recorded as
 * unipolar, and as open while its variable is unassigned. Learned clauses are ranked by activity
 * and pruned by pruneLearned, which removes each through removeLearned.
 */
package ie.garlabex.solver;

import ie.garlabex.solver.utils.SortedList;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class ClauseData{

    private Logger logger;
    private VarData varData;

    /**
     * satClauses holds the clauses currently counted as satisfied through makeClauseSAT and
     * makeClauseUNSAT.
     */
    Set<Clause> learnedClauses = new HashSet<Clause>();
    Set<Clause> satClauses = new HashSet<Clause>();
    /**
     * clauses, unipolars and openUnipolars are left null here and must be assigned before
     * pruneLearned, makeClauseSAT or makeClauseUNSAT run.
     */
    Set<Clause> clauses;

    SortedList<Clause> unlockedLearned = new SortedList<Clause>(new ActivityComaparator());

    Set<Literal> unipolars;
    Set<Literal> openUnipolars;

    /**
     * Maps each literal to the clauses that contain it; addMap creates each set on first use.
     */
    Map<Literal, Set<Clause>> litMap = new HashMap<Literal, Set<Clause>>();

    /**
     * Counts, per literal, the clauses outside satClauses that contain it; makeClauseSAT and
     * makeClauseUNSAT need an entry for every literal they meet.
     */
    Map<Literal, Integer> litUnsatClauses = new HashMap<Literal, Integer>();


    /**
     * Per-clause counts of false and true literals, read by getClauseStatus(Clause).
     */
    ClauseInteger zeros = new ClauseInteger();
    ClauseInteger ones = new ClauseInteger();


    ClauseInteger clsActivity = new ClauseInteger();

    Set<Clause> locked = new HashSet<Clause>();

    public ClauseData(Logger logger, VarData varData) {
        this.varData = varData;
        this.logger = logger;
    }


    enum ClauseStatus {
        CONFLICT, SAT, UNIT, OPEN
    }

    /**
     * Any true literal gives SAT; otherwise all false is CONFLICT and all but one false is UNIT,
     * so size 3 with two zeros and no ones is UNIT.
     */
    public ClauseStatus getClauseStatus(int zeroCount, int oneCount, Clause c) {
        if (oneCount > 0)
            return ClauseStatus.SAT;

        if (zeroCount == c.size())
            return ClauseStatus.CONFLICT;

        if (zeroCount == c.size() - 1)
            return ClauseStatus.UNIT;

        return ClauseStatus.OPEN;

    }

    public ClauseStatus getClauseStatus(Clause c) {

        return getClauseStatus(zeros.get(c), ones.get(c), c);
    }

    /**
     * Calling makeClauseSAT first takes the clause's literals out of litUnsatClauses if it was
     * still unsatisfied; removing it from satClauses afterwards leaves no record of the clause.
     */
    public void removeLearned(Clause c) {
        assert learnedClauses.contains(c);
        learnedClauses.remove(c);
        zeros.remove(c);
        ones.remove(c);
        for (Literal l : c) {
            litMap.get(l).remove(c);
        }
        makeClauseSAT(c);
        satClauses.remove(c);

    }

    public void bumpClause(Clause c) {
        clsActivity.inc(c);
        unlockedLearned.bump(c);

    }

    double k = 0.3;

    double delta = 0.1;

    /**
     * cutOff is k times the number of original clauses, e.g. 0.3 * 100 = 30, so entries from index
     * 30 on are removed; any kept clause that is currently satisfied is then removed too.
     */
    public void pruneLearned()
    {
        int cutOff = (int) (k * clauses.size());

        for (int i = cutOff; i < unlockedLearned.size(); i++) {

            removeLearned(unlockedLearned.get(i));
        }
        unlockedLearned.wipeFrom(cutOff);

        for (int i = 0; i < unlockedLearned.size(); i++) {
            if (satClauses.contains(unlockedLearned.get(i))) {
                removeLearned(unlockedLearned.get(i));
                unlockedLearned.removeAt(i);
                // Steps back because removeAt shifts the next entry into index i.
                i--;
            }
        }
    }

    /**
     * Scales each learned clause's activity by 0.8 with truncation, so 7 becomes 5; each needs an
     * entry in clsActivity.
     */
    void decay() {
        for (Clause c : learnedClauses) {
            clsActivity.mult(c, 0.8);
        }
    }

    public void addMap(Literal l, Clause c) {
        Set<Clause> cls = litMap.get(l);
        if (cls == null) {
            cls = new HashSet<Clause>();
            litMap.put(l, cls);
        }
        cls.add(c);
    }

    /**
     * When a literal's count reaches zero, no unsatisfied clause holds it, so its complement
     * becomes unipolar, and open if unassigned. The early return stops counts from dropping twice.
     */
    public void makeClauseSAT(Clause c) {
        if (satClauses.contains(c))
            return;
        satClauses.add(c);
        for (Literal l : c) {
            int nl = litUnsatClauses.get(l) - 1;
            litUnsatClauses.put(l, nl);
            if (nl == 0) {
                Literal uni = l.not();
                unipolars.add(uni);
                if (varData.getLitVal(uni) == null)
                    openUnipolars.add(uni);
            }
        }
    }

    /**
     * Reverses makeClauseSAT; the early return stops counts from rising twice.
     */
    public void makeClauseUNSAT(Clause c) {
        if (!satClauses.contains(c))
            return;
        satClauses.remove(c);
        for (Literal l : c) {
            int nl = litUnsatClauses.get(l) + 1;
            litUnsatClauses.put(l, nl);
            // l is in an unsatisfied clause again, so l.not() is not unipolar; l stays unipolar
            // only while no unsatisfied clause holds l.not().
            unipolars.remove(l.not());
            openUnipolars.remove(l.not());
            int nn = litUnsatClauses.get(l.not());
            if (nn == 0)
                continue;
            unipolars.remove(l);
            openUnipolars.remove(l);
        }
    }

    /**
     * Recounts from the current assignment, where null means unassigned, instead of reading the
     * zeros and ones counters.
     */
    ClauseStatus computeClauseStatus(Clause c) {
        int oneCount = 0;
        int zeroCount = 0;
        for (Literal l : c) {
            Boolean lv = varData.getLitVal(l);
            if (lv == null)
                continue;
            if (lv) {
                oneCount++;
            } else {
                zeroCount++;
            }
        }
        return getClauseStatus(zeroCount, oneCount, c);
    }


    /**
     * Orders clauses by ascending activity from clsActivity.
     */
    class ActivityComaparator implements Comparator<Clause> {
        public int compare(Clause c1, Clause c2) {
            return clsActivity.get(c1) - clsActivity.get(c2);
        }
    }
}
