/*
 * Keeps each variable's value, decision level, reason clause, assignment stamp and activity score,
 * with a heap of unassigned variables ordered by activity for decisions. assign and unassign keep
 * the maps, the unassigned set and the heap in step. Stamps come from a counter that only
 * increases, so comparing them gives assignment order, which getLastAssigned uses during conflict
 * analysis.
 */
package ie.garlabex.solver;

import ie.garlabex.solver.utils.Heap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class VarData {

    public int getStampCnt() {
        return stampCnt;
    }

    public Map<Variable, Boolean> getAssigns() {
        return assigns;
    }

    public Set<Variable> getUnassignedVars() {
        return unassignedVars;
    }

    /**
     * unassignedVars and unassignedHeap hold the same variables; every change goes to both.
     */
    private Set<Variable> unassignedVars = new HashSet<Variable>();
    /**
     * Every variable ever added, used by decay and resetActivity.
     */
    private List<Variable> vars;
    private Heap<Variable> unassignedHeap;

    public VarData() {
        vars = new ArrayList<Variable>(300);
        unassignedHeap = new Heap<Variable>(new ActivityComaparator());
    }

    public void addVar(Variable v) {
        varActivity.put(v, 0);
        unassignedVars.add(v);
        unassignedHeap.enque(v);
        vars.add(v);
    }

    /**
     * Precondition: the variable is unassigned. The stamp counter is never reset, so a variable
     * that is reassigned after unassign gets a later stamp than before.
     */
    public void assign(Variable var, boolean sign, int level, Clause reason) {
        assert assigns.get(var) == null;
        levels.put(var, level);
        assigns.put(var, sign);
        unassignedVars.remove(var);
        unassignedHeap.remove(var);
        reasons.put(var, reason);
        stamps.put(var, stampCnt ++);
    }

    /**
     * Drops every per-variable record except activity, which survives backtracking.
     */
    public void unassign(Variable var) {
        unassignedVars.add(var);
        unassignedHeap.enque(var);
        reasons.remove(var);
        assigns.remove(var);
        stamps.remove(var);
        levels.remove(var);
    }


    // bump all variables of the given literals
    public void bumpAll(Iterable<Literal> ls) {
        for (Literal l : ls) {
            bumpVar(l.getVariable());
        }
    }
    public void bumpDownAll(Iterable<Literal> ls) {
        for (Literal l : ls) {
            bumpDownVar(l.getVariable());
        }
    }

    /**
     * Only unassigned variables are in the heap, so only their heap position is updated.
     */
    public int bumpVar(Variable v) {
        int retv = varActivity.inc(v);
        if (unassignedVars.contains(v))
            unassignedHeap.bump(v);
        return retv;
    }

    public int bumpDownVar(Variable v) {
        int retv = varActivity.dec(v);
        if (unassignedVars.contains(v))
            unassignedHeap.bumpDown(v);
        return retv;
    }

    public void resetActivity() {
        for (Variable v : vars)
            varActivity.put(v, 0);
    }

    public void decay() {
        // Passes the factor 0.95 to mult for every variable ever added.
        for (Variable v : vars)
            varActivity.mult(v, 0.95);
    }

    public boolean isAssigned(Variable v) {
        return assigns.get(v) != null;
    }

    public Boolean getValue(Variable v) {
        return assigns.get(v);
    }

    public Clause getReason(Variable v) {
        return reasons.get(v);
    }

    public Integer getLevel(Variable v) {
        return levels.get(v);
    }

    /**
     * Counts literals whose variable was assigned at the given level.
     */
    public int countAtLevel(Iterable<Literal> ls, int lev) {
        int count = 0;
        for (Literal l : ls) {
            if (levels.get(l.getVariable()) == lev)
                count++;
        }
        return count;
    }

    /**
     * Returns the first literal whose variable is unassigned, or null if there is none.
     */
    public Literal findOpen(Iterable<Literal> ls) {
        for (Literal l : ls) {
            if (assigns.get(l.getVariable()) == null)
                return l;
        }
        return null;
    }

    /**
     * Linear scan over unassigned variables for the highest activity; the first seen wins ties,
     * and it returns null only when none are unassigned.
     */
    private Variable testGetMostActiveUnassigned() {
        int maxA = -1;
        Variable mav = null;
        for (Variable v: unassignedVars) {
            int va = varActivity.get(v);
            if (mav == null || maxA < va) {
                mav = v;
                maxA = va;
            }
        }
        assert (mav == null) == unassignedVars.isEmpty();
        return mav;
    }

    public Variable getMostActiveUnassigned() {
        return unassignedHeap.peek();
    }

    /**
     * The index is drawn from the first half of the unassigned count, with a bound of at least 1.
     * Example: 7 unassigned gives a bound of 3 and an index from 0 to 2; 1 unassigned gives a
     * bound of 0, raised to 1, so the index is 0.
     */
    public Variable getRandomUnassigned(Random rand) {
        int halfSize = unassignedVars.size() / 2;

        int index = rand.nextInt(halfSize <= 0 ? 1 : halfSize);

        return unassignedHeap.peek(index);
    }

    /**
     * Null when unassigned; otherwise true when the value matches the sign. Example: a false
     * variable makes its literal with sign false true.
     */
    public Boolean getLitVal(Literal l) {
        Variable v = l.getVariable();
        Boolean vVal = assigns.get(v);
        if(vVal == null) {
            return null;
        } else {
            return vVal == l.getSign();
        }
    }

    public int getLevel(Literal l) {
        return levels.get(l.getVariable());
    }

    public boolean allZero(Iterable<Literal> ls) {
        for(Literal l : ls) {
            Boolean lv = getLitVal(l);
            if(lv == null || lv == true)
                return false;
        }
        return true;
    }

    /**
     * Every literal must be assigned, since each one's stamp is read; the largest stamp marks the
     * latest assignment.
     */
    public Literal getLastAssigned(Iterable<Literal> ls) {
        Literal retv = null;
        int maxStamp = -1;
        for(Literal l : ls) {
            int lstamp = stamps.get(l.getVariable()).intValue();
            if (lstamp > maxStamp) {
                maxStamp = lstamp;
                retv = l;
            }
        }

        return retv;
    }

    private Map<Variable, Boolean> assigns = new HashMap<Variable, Boolean>();
    private Map<Variable,Clause> reasons = new HashMap<Variable, Clause>();
    private Map<Variable,Integer> levels = new HashMap<Variable, Integer>();
    private Map<Variable,Integer> stamps = new HashMap<Variable, Integer>();
    private VariableInteger varActivity = new VariableInteger();
    private int stampCnt = 0;

    class ActivityComaparator implements Comparator<Variable> {
        @Override
        public int compare (Variable v1, Variable v2) {
            // Orders variables by the difference of their activity values.
            return varActivity.get(v1).intValue() - varActivity.get(v2).intValue();
        }
    }
}
