/*
 * Mutable int box that lets ClauseInteger change a count inside its map.
 */
package ie.garlabex.solver;

class Int {
    int i;
    Int(int i) {
        this.i = i;
    }
}
