/*
 * Reads a clause file of whitespace-separated signed integers, where each nonzero number names a
 * variable and 0 ends the current clause. Lines starting with p, c or / are skipped and a '%'
 * stops reading. The clauses go to a Solver, whose logger is set quiet or verbose from the
 * arguments, and any model returned is checked against the parsed clauses, with violations
 * printed.
 */
package ie.garlabex.solver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

public class Main {

    /**
     * Returns the first non-whitespace character, or -1 at end of stream.
     */
    private static int skipWhiteSpace(InputStreamReader reader) throws IOException{
        int c;
        while (true) {
            c = reader.read();
            if ((c == -1) || !Character.isWhitespace(c))
                break;
        }
        return c;
    }

    public static void main(String[] args) throws IOException {
        if (args.length ==0) {
            System.err.println("File name expected");
            System.exit(1);
        }

        boolean quiet = true;
        // With two arguments, -v first turns on verbose logging; the file name is always the last
        // argument.
        if (args.length == 2) {
            quiet = !args[0].equals("-v");
        }

        FileInputStream in = null;
        InputStreamReader reader = null;

        try {
            in = new FileInputStream(args[args.length-1]);
            reader = new InputStreamReader(in);
        } catch (IOException e) {
            System.err.println("Couldn't open the input file.");
            System.exit(1);
        }

        List<Literal> lits = new ArrayList<Literal>();

        Collection<Clause> cls = new ArrayList<Clause>();
        int c = -1;
        // Each pass reads one signed number; the character after it is consumed, so numbers are
        // expected to be separated by whitespace.
        while (reader.ready())  {
            c = skipWhiteSpace(reader);
            if (c == '%')
                break;
            // skip comments
            while ((c == 'p') || (c == 'c') ||  (c == '/')) {
                while (((c = reader.read()) != -1) && (c != '\n') )
                ;

                c = skipWhiteSpace(reader);

            }


            if (c == -1)
                break;
            //read the clause
            boolean sign = true;
            if (c == '+') {
                c = reader.read();
            } else if (c == '-') {
                c =reader.read();
                sign = false;
            }
            if (!Character.isDigit(c)) {
                System.err.println("Digit expected instead of " + (char) c);
                System.exit(1);
            }
            // Accumulates decimal digits, so "-12" gives sign false and v = 1 then 12, naming
            // variable "12".
            int v = 0;
            do {
                v = v * 10 +  c - '0';
                c =reader.read();
            } while (Character.isDigit(c));

            // Literals after the last 0 are never added, and a lone 0 gives an empty clause.
            if (v == 0) {
                cls.add(new Clause(lits));
                lits = new ArrayList<Literal>(lits.size());
            } else {
                lits.add(Literal.getLiteral(sign, Variable.getVariable("" + v))) ;
            }
        }
        reader.close();


        System.out.println("---endof reading--");


        Solver s = new Solver();

        // Both the logger and its handler filter by level, so each gets the same one: SEVERE when
        // quiet, FINE with -v.
        Level logLevel = quiet ? Level.SEVERE : Level.FINE;

        Solver.getLogger().setLevel(logLevel );

        ConsoleHandler chandl = new ConsoleHandler();
        chandl.setLevel(logLevel );
        Solver.getLogger().addHandler(chandl);
        // Stops records also going to parent handlers, so each appears once.
        Solver.getLogger().setUseParentHandlers(false);


        s.init(cls);
        Map<Variable, Boolean> model = Solver.solveAndPrint(s);
        if (model != null) {
            // A non-null result lists the clauses the model violates.
            Collection<Clause> violated = Solver.isModel(model,cls);
            if (violated != null) {
                System.err.println("ERROR, model violates clauses: \n"+violated);
                assert false;
            }
        }

    }
}
