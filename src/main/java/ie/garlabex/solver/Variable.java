/*
 * Interns variables by name in a static map, so each name maps to one instance and equality can be
 * identity. A new variable gets an id from a running counter, and its hash code comes from the
 * HASHCODE setting, which currently uses the name's hash. makeFresh looks for an unused name built
 * from a base.
 */
package ie.garlabex.solver;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Variable {
    /**
     * Ways to pick the hash code; HASHCODE fixes which one getVariable uses.
     */
    private enum HC {RAND_HASHCODE, COUNTER_HASHCODE, NAME_HASHCODE};
    public static final HC HASHCODE = HC.NAME_HASHCODE; 

    private final String name;
    private final int hashCode;
    private int id;

    private static final Map<String, Variable> vs =
            new HashMap<String, Variable>();
    private static Random rand = new Random();
    private static int counter = 0;

    public static Variable makeFresh (String nameBase) {
        // Digits accumulate on the name: for base "x" it tries "x0", then "x01", then "x012",
        // until a name is unused.
        String freshName = nameBase;
        int i = 0;
        do {
            freshName = freshName + i;
            i++;
        } while (vs.get(freshName) != null);
        return getVariable (freshName);
    }

    public static Variable getVariable(String name) {
        Variable retv = vs.get(name);
        if (retv == null) {
            int varsHashCode = 0; 

            switch(HASHCODE) {
	    case RAND_HASHCODE: 
		varsHashCode = rand.nextInt();  
		break;
	    case COUNTER_HASHCODE: 
		varsHashCode = counter;  
		break;
	    case NAME_HASHCODE: 
		varsHashCode = name.hashCode();  
		break;
	    default:
                assert false;
                return null; 
            }

            // counter gives the id and, in counter mode, the hash, and is raised after each new
            // variable.
            retv = new Variable(name, varsHashCode, counter++);
            vs.put(name, retv);
        }
        return retv;
    }

    private Variable(String name, int hashCode, int id) {
        this.name = name;
        this.hashCode = hashCode;
        this.id = id;
    }

    private static boolean isFresh(String name) {
        return vs.get(name) == null;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    /**
     * Identity is enough because getVariable returns one instance per name.
     */
    public boolean equals(Object o) {
        return this == o;
    }

    public int hashCode() {
        return hashCode;
    }
}
