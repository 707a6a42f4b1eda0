/*
 * A first-in, first-out queue of facts holding at most one pending fact per variable. quedVars
 * mirrors the variables in the queue; enque drops any fact on a variable already queued, even with
 * the opposite sign, and poll releases the variable again.
 */
package ie.garlabex.solver;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

class FactQue {

    private Set<Variable> quedVars = new HashSet<Variable>();
    private Queue<Fact> factQue = new LinkedList<Fact>();


    public void enque(Literal lit, Clause reason) {
         Variable lv = lit.getVariable();
         if (quedVars.contains(lv))
             return;

         Fact f = new Fact();
         f.lit = lit;
         f.reason = reason;
         factQue.offer(f);
         quedVars.add(lv);
     }

     public void clear(){
         quedVars.clear();
         factQue.clear();
     }

     public boolean isEmpty()
     {
         assert (factQue.isEmpty() == quedVars.isEmpty());
         return factQue.isEmpty();
     }

    /**
     * Requires a non-empty queue.
     */
    Fact poll() {
        Fact retv =  factQue.poll();
        quedVars.remove(retv.lit.getVariable());
        return retv;
    }


}
