/*
 * Pairs a literal with the clause given as its reason when FactQue queues it.
 */
package ie.garlabex.solver;

class Fact {
    Literal lit;
    Clause reason;
}
