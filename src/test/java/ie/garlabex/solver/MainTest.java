/*
 * Runs the command-line entry point Main.main on temporary CNF files and checks what it prints.
 * capture swaps System.out or System.err for a buffer around a job and restores the stream in
 * finally. assertSatisfies reads the name=true/false pairs after "Model: " and checks each clause
 * against them. The error cases start a separate JVM through runMain instead, so the exit status
 * and the exact stderr text can be checked.
 */
package ie.garlabex.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Like Runnable but allowed to throw, so checked exceptions from main pass through capture.
     */
    interface Job {
        void run() throws Exception;
    }

    /**
     * Runs the job with System.out, or System.err when err is set, going to a buffer; returns it.
     */
    static String capture(boolean err, Job job) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = err ? System.err : System.out;
        PrintStream ps = new PrintStream(buf, true, StandardCharsets.UTF_8);
        // Only one of the two streams is replaced per call; the verbose test nests two captures to
        // collect both.
        if (err) System.setErr(ps); else System.setOut(ps);
        try {
            job.run();
        } finally {
            // Restored in finally so a failing job cannot leave later tests writing into this
            // buffer.
            if (err) System.setErr(old); else System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /**
     * Asserts that the output says SAT and that its printed model makes every clause true.
     */
    static void assertSatisfies(String out, String... clauses) {
        // The UNSAT check is needed because "UNSAT\n" also contains "SAT\n".
        assertTrue(out, out.contains("SAT\n") && !out.contains("UNSAT"));
        Map<String, Boolean> model = new HashMap<String, Boolean>();
        // Only the text after the first "Model: " is scanned, e.g. "x=true y=false" gives {x=true,
        // y=false}. If no model is printed, split yields one element and indexing [1] throws.
        Matcher m = Pattern.compile("(\\w+)=(true|false)").matcher(out.split("Model: ")[1]);
        while (m.find())
            model.put(m.group(1), Boolean.valueOf(m.group(2)));
        for (String c : clauses) {
            boolean sat = false;
            // A literal holds when its sign equals the variable's value; a variable missing from
            // the model gives null, which never equals a Boolean, so it satisfies nothing.
            for (Literal l : Clause.fromString(c))
                sat |= Boolean.valueOf(l.getSign()).equals(model.get(l.getVariable().getName()));
            assertTrue(c + " under " + model, sat);
        }
    }

    private String file(String text) throws IOException {
        // The TemporaryFolder rule deletes the file after the test.
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void solvesSatisfiableFileSkippingCommentsUpToPercent() throws Exception {
        // The clauses after % would make the set unsatisfiable if they were read.
        String f = file("c a comment\np cnf 3 3\n/ another\n1 -2 0\n+2 3 0\n  -1 -3 0\n%\n1 0\n-1 0\n");
        String out = capture(false, () -> Main.main(new String[] {f}));
        // Variable names are the DIMACS numbers, so "1 -2" needs 1 true or 2 false in the printed
        // model.
        assertSatisfies(out, "1 -2", "2 3", "-1 -3");
    }

    @Test
    public void provesUnsatisfiableFileWithoutTheUnusedClause() throws Exception {
        // The first four clauses cover every sign combination of 1 and 2, so they alone are
        // unsatisfiable; "3 4" is not needed and must stay out of the proof, giving size 4.
        String f = file("1 2 0\n1 -2 0\n-1 2 0\n-1 -2 0\n3 4 0\n");
        String out = capture(false, () -> Main.main(new String[] {f}));
        assertTrue(out, out.contains("UNSAT\n") && out.contains("resulting proof size: 4"));
        Set<Clause> proof = new HashSet<Clause>();
        // Each proof clause is printed in square brackets; the text between them is parsed back,
        // so order and spacing in the output do not matter.
        Matcher m = Pattern.compile("\\[([^\\[\\]]*)\\]").matcher(out.split("reulting proof: ")[1]);
        while (m.find())
            proof.add(Clause.fromString(m.group(1)));
        Set<Clause> expected = new HashSet<Clause>();
        for (String c : Arrays.asList("1 2", "1 -2", "-1 2", "-1 -2"))
            expected.add(Clause.fromString(c));
        assertEquals(expected, proof);
    }

    @Test
    public void verboseLogsEachStepOnStderr() throws Exception {
        String f = file("1 -2 0\n2 3 0\n");
        String[] out = new String[1];
        // The inner capture collects stdout into out[0] while the outer collects stderr. out is a
        // one-element array because a lambda cannot assign a local.
        String err = capture(true, () -> out[0] = capture(false, () -> Main.main(new String[] {"-v", f})));
        assertSatisfies(out[0], "1 -2", "2 3");
        assertTrue(err, err.contains("decision: ") && err.contains("@level 1"));
    }

    private static String[] runMain(String... args) throws Exception {
        // Uses the java binary of the JVM running the test on target/classes, so the classes must
        // already be compiled there and the working directory must be the project root.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> cmd = new ArrayList<String>(
                Arrays.asList(java, "-cp", "target/classes", "ie.garlabex.solver.Main"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).start();
        // stderr is read to its end before waitFor; the returned pair is the exit status as text
        // and the stderr text.
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {"" + p.waitFor(), err};
    }

    @Test
    public void rejectsMissingNameUnreadableFileAndNonNumber() throws Exception {
        // Each case expects exit status 1 and exactly one message line: no argument, a path in the
        // temporary folder that was never created, and a file whose second line has x where a
        // number belongs.
        assertEquals(Arrays.asList("1", "File name expected\n"), Arrays.asList(runMain()));
        assertEquals(Arrays.asList("1", "Couldn't open the input file.\n"),
                Arrays.asList(runMain(tmp.getRoot() + "/missing.cnf")));
        assertEquals(Arrays.asList("1", "Digit expected instead of x\n"),
                Arrays.asList(runMain(file("1 -2 0\n3 x 0\n"))));
    }
}
