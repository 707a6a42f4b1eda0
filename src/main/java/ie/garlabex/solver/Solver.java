/*
 * A conflict-driven SAT solver over clauses of Literal objects. init records each variable, finds
 * literals whose negation never occurs, and registers every clause. solve runs solveBounded under
 * a conflict limit that grows after each restart. Each bounded run alternates propagate, which
 * assigns queued facts and keeps per-clause counts of true and false literals, with either
 * conflict analysis and backjumping or a new decision. Each learned clause is mapped in proofs to
 * the clauses resolved to derive it, so computeProof can walk back from the final conflict to a
 * set of input clauses. Call init before solve, and call computeProof only after solve has
 * returned false.
 */
package ie.garlabex.solver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Solver {
    /**
     * Static and shared by every instance; each constructor fetches it again and sets its level to
     * SEVERE.
     */
    private static Logger logger;

    public static Logger getLogger() { return logger; }

    // {{ set by init
    private Set<Clause> clauses;    // pointer to all clauses
    /**
     * Each distinct variable of the input, in first-seen order.
     */
    List<Variable> vars;
    private VarData varData;
    private ClauseData clauseData;
    // }}

    // {{ set by solve
    Stack<Literal> trail = new Stack<Literal>(); 
    /**
     * Learned clause mapped to the reason clauses resolved to derive it, plus the conflict clause
     * it started from.
     */
    private Map<Clause, Set<Clause>> proofs = new HashMap<Clause, Set<Clause>>();
    /**
     * Set when a conflict is found at level 0; computeProof starts from it.
     */
    private Clause finalClause = null;

    /**
     * Reset by each solveBounded call; it drives pruning every 50 conflicts, the restart limit and
     * the random decision rate.
     */
    private int conflictCount = 0;
    private int totalConflictCount = 0;

    private int decisionCount = 0;

    private FactQue factQue = new FactQue(); 
    // }}

    boolean OZtest = false; 



    public Solver() {
	logger = Logger.getLogger("ie.garlabex.solver.Solver");
	logger.setLevel(Level.SEVERE);
	vars = new ArrayList<Variable>();
    }

    public void init(Collection<Clause> cls) {
	clauses = new HashSet<Clause>();
	Set<Variable> seenVars = new HashSet<Variable>();
	Set<Literal> seenLits = new HashSet<Literal>();
	varData = new VarData();
	clauseData = new ClauseData(logger, varData);
	clauseData.clauses = clauses;

	Set<Literal> unipolarsTemp = new HashSet<Literal>();

	// A literal stays in unipolarsTemp only while its negation is unseen. Example: after (a, b)
	// and then (¬a, c), the set is {b, c}, because seeing ¬a removes both a and ¬a.
	for(Clause c : cls) {
	    for(Literal l : c) {

		if(seenLits.contains(l.not())) {
		    unipolarsTemp.remove(l);
		    unipolarsTemp.remove(l.not());
		} else {
		    unipolarsTemp.add(l);
		}
		seenLits.add(l);

		Variable v = l.getVariable();
		if(!seenVars.contains(v)) {
		    seenVars.add(v);
		    vars.add(v);
		    varData.addVar(v);
		    // Both polarities need a zero entry before addClause runs, since addClause adds one to
		    // the entry of each literal of a clause with no true literal.
		    clauseData.litUnsatClauses.put(Literal.getLiteral(true, v), 0);
		    clauseData.litUnsatClauses.put(Literal.getLiteral(false, v), 0);
		}
	    }
	    addClause(c, false); 
	}
	// unipolars stays fixed, while openUnipolars shrinks as variables are assigned and grows again
	// on backtracking.
	clauseData.unipolars = new HashSet<Literal>(unipolarsTemp);
	clauseData.openUnipolars = new HashSet<Literal>(unipolarsTemp);
    }

    public boolean solve() {
	// The limit grows by half after each restart: 100, 150, 225, 337 and so on, until a bounded
	// run gives a definite answer.
	int maxConflict = 100; 
	Boolean retv = null; 
	do {
	   retv = solveBounded(maxConflict); 
	   maxConflict += maxConflict / 2; 
	} while(retv == null); 
	return retv; 
    }

    /**
     * Returns true when every variable is assigned with no conflict, false on a conflict at level
     * 0, and null when the conflict limit forces a restart.
     */
    public Boolean solveBounded(int maxConflict) {

	conflictCount = 0;
	varData.decay(); varData.decay(); 

	while(true) {
	    Clause conflict = propagate();
		if( OZtest )
		    testOZs();

	    if(conflict != null) {
		conflictCount++;
		totalConflictCount++; 

		// Every 50 conflicts, learned clauses are pruned and clause activities decayed.
		if(conflictCount % 50 == 0) {
		    clauseData.pruneLearned(); 
		    clauseData.decay();
		    // The message string is built only when SEVERE is loggable; otherwise null is passed.
		    logger.severe(logger.isLoggable(Level.SEVERE) ? "Confl " + conflictCount + ", " + totalConflictCount 
				       + " decisioncount " + decisionCount + 
				       " learned " + clauseData.learnedClauses.size() : null);
		}

		logger.fine("found conflict: " + conflict); 

		Set<Clause> implications = new HashSet<Clause>();

		Clause learned = analyze(conflict, implications); 
		implications.add(conflict);

		// analyze returns null only at decision level 0, where the conflict cannot be undone, so
		// the input is unsatisfiable.
		if(learned == null) {
		    finalClause = conflict; 
		    return false;
		}

		proofs.put(learned, implications);

		// inform restart
		if(maxConflict > 0 && conflictCount > maxConflict) {
		    // Drops pending facts and undoes every assignment above level 0; returning null makes
		    // solve retry with a larger limit.
		    logger.severe("Restart");  
		    clearFactQue(); 
		    backTrackTo(0); 
		    return null;
		}

		varData.decay();
		// Queued facts were derived from assignments about to be undone, so they must not be
		// propagated.
		clearFactQue(); 
		// The learned clause's highest level below the current one; after backtracking there, the
		// clause has exactly one open literal, which addClause enqueues.
		int btLevel = getBackTrackLevel(learned); 
		logger.info("backTrackTo: " + btLevel); 
		backTrackTo(btLevel); 
		
		addLearnedClause(learned);
		
	    } else {
		
		// Null only when no open unipolar and no unassigned variable remain, meaning every clause
		// is satisfied.
		Literal decision = nextDecision(); 
		if(decision == null) 
		    return true;
		
		logger.info("decision: " + decision + 
				   " at level " + (currentLevel() + 1)); 
		
		// The level is raised before the decision is enqueued, so assertLit records the decision
		// at the new level.
		incCurrentLevel();
		enqueFact(decision, null); 
	    }
	}
    }

    public Map<Variable, Boolean> getModel() {
	// return a copy of assignemnts for safety 
	return new HashMap<Variable, Boolean>(varData.getAssigns()); 
    }

    // compute a proof from the clauses which caused the conflict
    public Set<Clause> computeProof() {
	// Depth-first walk over the clauses behind the final conflict, seeded with the reasons of its
	// variables.
	Stack<Clause> ps = new Stack<Clause>(); 
	HashSet<Clause> seen = new HashSet<Clause>(); 

	for(Literal l : finalClause) {
	    Clause r = varData.getReason(l.getVariable());
	    if(r != null)
		ps.push(r); 
	}

	HashSet<Clause> proof = new HashSet<Clause>();
	if(!clauseData.learnedClauses.contains(finalClause))
	    proof.add(finalClause);
	// A learned final conflict is followed too, so the clauses it was derived from are kept.
	ps.push(finalClause);
	
	// A clause that is not a key of proofs is an input clause and goes into the proof; a learned
	// clause is replaced by the clauses it came from. The seen set stops clauses shared by several
	// derivations from being visited twice.
	while(!ps.isEmpty()) {
	    Clause c = ps.pop(); 
	    if(seen.contains(c))
		continue;

	    seen.add(c); 
	    if(!proofs.containsKey(c))
		proof.add(c); 

	    for(Literal l : c) {
		Clause r = varData.getReason(l.getVariable());

		Integer lev = varData.getLevel(l.getVariable());

		assert lev == null || lev != 0 || r != null; 

		// Only level-0 assignments are followed through their reasons; the assert expects every
		// level-0 variable to have one.
		if(lev != null && r != null && lev == 0) {
		    ps.add(r);
		}
	    }
		
	    Set<Clause> prfs = proofs.get(c); 
	    if(prfs != null) 
		ps.addAll(prfs); 
	}
	return proof;
    }

    private void testOZs() {
	for(Clause c : clauses)
	    assert testOZ(c);
    }

    /**
     * Assigns queued facts one at a time. Clauses holding the literal become satisfied and gain a
     * true count. Clauses holding its negation gain a false count and are then checked: a unit
     * clause enqueues its open literal with itself as the reason, and a conflict returns at once,
     * leaving the rest of the queue for the caller to clear. Returns null when the queue empties.
     */
    private Clause propagate() {

	while(!factQue.isEmpty()) {

	    Fact qf = factQue.poll();
	    Literal l = qf.lit;

	    assertLit(l, qf.reason);

	    Set<Clause> cls = clauseData.litMap.get(l);
	    if( cls != null ) {
		for(Clause c : cls) {
		    clauseData.makeClauseSAT(c);
		    clauseData.ones.inc(c); 
		}
	    }
	    
	    cls =  clauseData.litMap.get(l.not()); 
	    if( cls != null ) { 
		for(Clause c : cls) {
		    clauseData.zeros.inc(c);
		}
	    }

	    // Status is checked only after every count for this literal is updated, so each clause is
	    // judged on the full assignment.
	    if( cls != null ) { 
		for(Clause c : cls) {
		    switch (clauseData.getClauseStatus(c)) {
		    case UNIT: 
			Literal ol = varData.findOpen(c);
			enqueFact(ol, c); 
			break;
		    case CONFLICT:
			return c;
		    default:
			break;
		    } 
		}
	    }
	}   

	return null; 
    }

    private static Random rand = new Random(); 
    private int decisionLevel;
    /**
     * Open unipolar literals are tried first, since making them true cannot falsify a clause.
     * Otherwise a variable is chosen at random with probability 1/2 until the first conflict of
     * the bounded run, then 0.015; the rest of the time the top of the activity heap is used. The
     * sign is random either way.
     */
    Literal nextDecision() {
	decisionCount++; 
	if(!clauseData.openUnipolars.isEmpty()) {
	    Literal retv = clauseData.openUnipolars.iterator().next();
	    logger.fine(logger.isLoggable(Level.FINE) ? "unipolar: " + retv : null); 
	    return retv;
	}

        Set<Variable> unassignedVars = varData.getUnassignedVars();
	logger.fine(logger.isLoggable(Level.FINE) ? "choosing from: " + unassignedVars : null); 
	if(unassignedVars.isEmpty())
	    return null;
	Variable var = null; 
	
	float randFreq = conflictCount == 0 ? 1.0f / 2.0f : 0.015f; 
	boolean randChoice = rand.nextFloat() < randFreq; 
	if(randChoice) {
	    var = varData.getRandomUnassigned(rand); 
	} else {
	    var = varData.getMostActiveUnassigned(); 
	}
	boolean sign = rand.nextInt(2) == 0; 
	return Literal.getLiteral(sign, var);
    }

    // conflict - the current conflict
    private Clause analyze(Iterable<Literal> conflict, Set<Clause> implications) {
	if(currentLevel() == 0)
	    return  null;
	// Resolves the conflict with the reason of its most recently assigned literal, until exactly
	// one literal is left at the current level. Each step replaces the latest variable by the
	// earlier literals that forced it.
	while(varData.countAtLevel(conflict, currentLevel()) != 1) {

	    Literal l =varData.getLastAssigned(conflict);

	    assert varData.getLitVal(l) != null && varData.getLitVal(l) == false; 

	    Variable v = l.getVariable();
	    Clause implication = varData.getReason(v);

	    clauseData.bumpClause(implication); 

	    logger.fine("resolving with " + implication + " over " + v);  

	    implications.add(implication); 

	    conflict = Clause.resolve(conflict, implication, v);
	}

	// all literals in conflict are false from now on
	assert varData.allZero(conflict); 
	// Variables of the learned clause gain activity, so later decisions favour them.
	varData.bumpAll(conflict); 

	return new Clause(conflict); 
    }

    private void pruneLearned() {
    }

    /**
     * Must run after backtracking so the clause is unit. It goes into unlockedLearned, and when
     * its forced literal is assigned, assertLit removes it again.
     */
    public void addLearnedClause (Clause cl) {
	logger.finest(logger.isLoggable(Level.FINEST) ? "learned clause " + cl : null); 
	assert(clauseData.computeClauseStatus(cl) == ClauseData.ClauseStatus.UNIT);
	clauseData.learnedClauses.add(cl);
	addClause(cl, true);
	clauseData.unlockedLearned.insert(cl); 
    }

    /**
     * Registers each literal in litMap and counts the clause's true and false literals under the
     * current assignment. Input clauses that are already true are skipped, and each of their
     * variables gains activity. Example: (a, ¬b, c) with b true, c false and a open gives 0 true
     * and 2 false, which equals the size minus one, so a is enqueued with this clause as its
     * reason.
     */
    public void addClause(Clause cl, boolean learning) { 
	logger.finest(logger.isLoggable(Level.FINEST) ? "adding clause " + cl : null); 

	if(!learning && cl.isTrue())
	    return; 

	Literal lastOpen = null; 
	int clOnes = 0; 
	int clZeros = 0; 
	for(Literal l : cl) {
	    clauseData.addMap(l, cl);

	    Boolean lv = varData.getLitVal(l); 

	    if(!learning)
		varData.bumpVar(l.getVariable()); 

	    if(lv == null) {
		lastOpen = l; 
	    } else if(lv) {
		clOnes++; 
	    } else {
		clZeros++; 
	    }
	}
	
	// force the last open literal
	if(clOnes == 0 && 
	   clZeros == cl.size() - 1)
	    enqueFact(lastOpen, cl);
	else 
	    assert clauseData.computeClauseStatus(cl) != ClauseData.ClauseStatus.UNIT; 

	// update unsat clauses
	if(clOnes == 0)
	    for(Literal l : cl) {
		int n = clauseData.litUnsatClauses.get(l) + 1;  
		clauseData.litUnsatClauses.put(l, n); 
	    }

	clauses.add(cl);

	// These seeds are the values that propagate and backTrackTo then raise and lower in step with
	// assignments.
	clauseData.ones.put(cl, clOnes); 
	clauseData.zeros.put(cl, clZeros); 
	clauseData.clsActivity.put(cl, 0); 
    }
	
    private int currentLevel() {
	return decisionLevel; 
    }

    private int incCurrentLevel() {
	return ++decisionLevel;
    }

    /**
     * Highest level in the clause other than the current one, or 0 if none. Example: levels {5, 3,
     * 1} at current level 5 give 3.
     */
    private int getBackTrackLevel(Iterable<Literal> ls) {
	int retv = 0;
	for(Literal l : ls) {
	    int ll = varData.getLevel(l); 
	    if(ll > retv && ll != currentLevel())  {
		retv = ll; 
	    }
	}

	return retv;
    }

    private void assertLit(Literal l, Clause reasonClause) {
	logger.fine(logger.isLoggable(Level.FINE) ? l + "@level " + currentLevel() : null); 
 
	// Each fact is pushed on the trail so backTrackTo can undo assignments in reverse order.
	trail.push(l);
	varData.assign(l.getVariable(), l.getSign(), currentLevel(), reasonClause); 
	// Once its variable is set, neither polarity is open as a unipolar decision.
	clauseData.openUnipolars.remove(l); 
	clauseData.openUnipolars.remove(l.not()); 

	// A clause that is the reason for an assignment is taken out of unlockedLearned; backTrackTo
	// puts it back when that assignment is undone.
	clauseData.unlockedLearned.remove(reasonClause); 
    }
    
    /**
     * Pops the trail while the top literal lies above the target level. Levels on the trail only
     * rise between backtracks, so the first lower one ends the loop. For each popped literal it
     * reverses what assertLit and propagate did: it frees the reason clause, unassigns the
     * variable, reopens unipolars and lowers the true and false counts.
     */
    private void backTrackTo(int level) {
	String oldTrailStr = null; 
	boolean logTrail = logger.isLoggable(Level.FINE); 

	if(logTrail)
	    oldTrailStr = "" + trail; 

	while(!trail.isEmpty()) {
	    Literal tl = trail.peek(); 
	    if(varData.getLevel(tl) > level) {
		trail.pop(); 

		Variable tv = tl.getVariable();

		// free variable 
		Clause reason = varData.getReason(tv); 
		if(reason != null && clauseData.learnedClauses.contains(reason))
		    clauseData.unlockedLearned.insert(reason);

		varData.unassign(tv); 

		if(clauseData.unipolars.contains(tl)) {
		    clauseData.openUnipolars.add(tl);
		}
		if(clauseData.unipolars.contains(tl.not())) {
		    clauseData.openUnipolars.add(tl.not());
		}

		// fix up counts
		Iterable<Clause> cls = clauseData.litMap.get(tl);
		int oc; 
		if(cls != null) {
		    for(Clause c : cls) {
			oc = clauseData.ones.dec(c); 
			// A clause whose last true literal was undone becomes unsatisfied again.
			if(oc == 0) {
			    clauseData.makeClauseUNSAT(c);
			}
		    }
		}

		cls = clauseData.litMap.get(tl.not());
		if(cls != null) {
		    for(Clause c : cls) {
			clauseData.zeros.dec(c);
		    }
		}

	    } else {
		break; 
	    }
	}

	logger.fine(logger.isLoggable(Level.FINE) ?  oldTrailStr + " -> " + trail : null); 
	decisionLevel = level;
    }


    /*
     *
     * queue of literals which need to be fixed
     * 
     */ 
    private void enqueFact(Literal lit, Clause reason) {
	logger.fine(logger.isLoggable(Level.FINE) ? "enqueing " + lit + " with the reason " + reason : null);
	factQue.enque(lit, reason);
    }

    private void clearFactQue() {
	factQue.clear(); 
    }

    // test  1-counts and 0-counts of a clause
    private boolean testOZ(Clause c) {
	int oneCount = 0;
	int zeroCount= 0;
	
	for(Literal l : c) {
	    Boolean lv = varData.getLitVal(l); 
	    if(lv != null) { 
		if(lv) {
		    oneCount++;
		} else {
		    zeroCount++; 
		}
	    }
	}

	if(clauseData.zeros.get(c) != zeroCount || 
	   clauseData.ones.get(c) != oneCount) {
	    System.err.println("clause " + c); 
	    System.err.println("real counts: " + zeroCount + " 0s " + oneCount + " 1s");
	    System.err.println("counts: " +   clauseData.zeros.get(c) + " 0s " +   clauseData.ones.get(c) + " 1s"); 
	    return false; 
	} else 
	    return true;
    }

    /**
     * On SAT, prints and returns the model. On UNSAT, solves the proof clauses again in a new
     * Solver and repeats while each new proof is strictly smaller than the last, then prints the
     * last one and returns null.
     */
    public static Map<Variable, Boolean> solveAndPrint(Solver s) {
	Map<Variable, Boolean> retv = null;
	Set<Clause> oldProof = null; 
	Set<Clause> newProof = new HashSet<Clause>(s.clauses);
	
	if(s.solve()) {
	    System.out.println("SAT");
	    retv = s.getModel();
	    System.out.println("Model: " + retv);
	} else {
	    
	    newProof = s.computeProof(); 
	    int proofCount = 0; 
	    do {
		System.out.println("" + proofCount++ + "th proof " + newProof);
		oldProof = newProof; 
		Solver s1 = new Solver(); 
		s1.init (oldProof); 
		boolean t = s1.solve(); 

		assert !t; 

		newProof = s1.computeProof(); 

	    } while(oldProof.size() > newProof.size()); 
	    System.out.println("UNSAT");
	    System.out.println("resulting proof size: " + newProof.size());
	    System.out.println("reulting proof: " + newProof);
	}

	return retv;
    }

    // test if assignment is model of clauses
    // If it is not, then return a set of clauses (subset of clauses) 
    // contradicting with the assignments
    public static Set<Clause> isModel(Map<Variable, Boolean> assignment, 
				      Iterable<Clause> cls) {
	// Returns null when every clause has a true literal. Otherwise returns the clauses with no
	// true literal, and a variable missing from the assignment marks its clause as violated.
	Set<Clause> retv = new HashSet<Clause>(); 

	boolean isViolated = false;
	boolean currentViolated;

	for(Clause cl : cls) {
	    assert(cl != null); 
	    int clOnes = 0; 
	    currentViolated = false; 
	    for(Literal l : cl) {
		Boolean lv = assignment.get(l.getVariable());

		// catch the case when the var is missing from the assignment
		if(lv == null) {
		    System.err.println(l.getVariable() + " is not assigned to"); 
		    currentViolated = true; 
		}

		else if(lv == l.getSign()) 
		    clOnes++; 
	    }
	    if(clOnes == 0)
		currentViolated = true;

	    if(currentViolated) {
		isViolated = true; 
		retv.add(cl); 
	    }
	}
	return isViolated ? retv : null;
    }

    private static void t() {
	System.out.println("--- test ---"); 
 	Solver s = new Solver();

	ArrayList<Variable> vars = new ArrayList<Variable>();
	int i; 
	for(i = 0; i < 3; i++)
	    vars.add(Variable.getVariable("v" + i));

	Set<Clause> cls = new HashSet<Clause>(); 

	Variable v0 = vars.get(0); 
	Variable v1 = vars.get(1); 
	// The four clauses cover every sign combination over v0 and v1, so each assignment falsifies
	// one of them and the set is UNSAT.
	Clause c1 = new Clause(Literal.getLiteral(false, v0), 
			       Literal.getLiteral(true, v1));
	Clause c2 = new Clause(Literal.getLiteral(true, v0), 
			       Literal.getLiteral(false, v1));
	Clause c3 = new Clause(Literal.getLiteral(true, v0), 
			       Literal.getLiteral(true, v1));
	Clause c4 = new Clause(Literal.getLiteral(false, v0), 
			       Literal.getLiteral(false, v1));

	cls.add(c1); 
	cls.add(c2); 
	cls.add(c3); 
	cls.add(c4); 

	s.init(cls); 

	solveAndPrint(s); 
	System.out.println("--- endof test ---"); 

    }

    private static void t1() {
 	Solver s = new Solver();

	int N = 3; 
	ArrayList<Variable> vars = new ArrayList<Variable>();
	int i; 
	for(i = 0; i < N; i++)
	    vars.add(Variable.getVariable("v" + i));

	Set<Clause> cls = new HashSet<Clause>(); 
	// Chains v0 to v1 to v2 with createImplies, then adds createExcl over the first and last
	// variable.
	for(i = 1; i < N; i++)
	    cls.add(Clause.createImplies(vars.get(i - 1), vars.get(i))); 

	Variable v0 = vars.get(0); 
	cls.add(Clause.createExcl(v0, vars.get(N - 1)));

	s.init(cls); 

	Solver.solveAndPrint(s); 
	System.out.println("--- endof t1 ---"); 
    }

    public static void main(String[] args) {
	// Only t1 runs; t is not called.
	Solver.t1(); 
    }
}
