/*
 * Runs the checker end to end on the lamp model and checks the text Main prints, with each CSV
 * sequence written to a temporary file by Cli. A sequence holds a header row, a row of value
 * ranges for each column, then data rows, and the column after the blank one holds expected Light
 * values. Main's flags and the signal table are static, so @Before clears them before every test.
 */
package Translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class MainTest {
    // The button makes the light Bright one state later; the blanks are left to the solver.
    static final String LIGHT = "Step,Time,Note,Button,AutoDim,,Light\n"
            + ",,,0=False;1=True,0=False;1=True,,0=Off;1-50=Dim;51-100=Bright\n"
            + "0,0,idle,0,1,,30\n"
            + "1,10,press,1,,,\n"
            + "2,20,release,,,,20\n";

    /**
     * Without this, flags set by a --pred or --csv test would carry over into the next one.
     */
    @Before
    public void reset() {
        Cli.reset();
    }

    @Test
    public void satisfiableSequence() throws IOException {
        assertTrue(Cli.run(Cli.MODEL, Cli.file(".csv", LIGHT)).contains("* Signal sequence is satisfiable."));
    }

    @Test
    public void unsatisfiableSequence() throws IOException {
        // Button is pressed at step 0 while Light is expected Off, but the press makes the light
        // Bright one state later, so no trace fits.
        String csv = "Step,Time,Note,Button,,Light\n"
                + ",,,0=False;1=True,,0=Off;1-50=Dim;51-100=Bright\n"
                + "0,0,press,1,,0\n";
        assertTrue(Cli.run(Cli.MODEL, Cli.file(".csv", csv)).contains("* Signal sequence is unsatisfiable."));
    }

    @Test
    public void predPrintsTheFormula() throws IOException {
        String out = Cli.run("--pred", Cli.MODEL, Cli.file(".csv", LIGHT));
        // The printed text is passed as the failure message, so a mismatch shows the whole output.
        assertTrue(out, out.contains("* Electrum formula enforcing the signal sequence:"));
        // Button: false, true, then unknown for ever.
        assertTrue(out, out.contains("let s0= some this/Button & this/SignalOn, s1= no this/Button & this/SignalOn, t= no none |\ns1;s0;always t\n"));
        // Light 30 and 20 both fall in 1-50, so both rows give Dim, and the blank row between them
        // becomes the always-true t. The block sits under after because expected cells are read
        // one state late.
        assertTrue(out, out.contains("after {\n\tlet s2= this/Light . (this/Light <: state) in this/Dim, t= no none |\n\ts2;t;always s2\n}"));
    }

    @Test
    public void csvFillsTheBlanks() throws IOException {
        String out = Cli.run("--csv", Cli.MODEL, Cli.file(".csv", LIGHT));
        // Expected cells are read one state after their row, input cells at it.
        assertTrue(out, out.contains("0, 0, idle, 0, 1, , 30\n"
                + "1, 10, press, 1, true, , Bright\n"
                + "2, 20, release, false, true, , 20\n"));
    }

    @Test
    public void sparseRows() throws IOException {
        // The ranges row ends in empty cells, so AutoDim and Light have no values.
        String csv = "Step,Time,Note,Button,AutoDim,,Light\n"
                + ",,,0=False;1=True,,,\n"
                + "0,0,idle,1,1,,30\n";
        String out = Cli.run("--csv", Cli.MODEL, Cli.file(".csv", csv));
        assertTrue(out, out.contains("* Signal sequence is satisfiable."));
        // The ranges row is echoed with its empty cells kept as blanks.
        assertTrue(out, out.contains(", , , 0=False;1=True, , , \n0, 0, idle, 1, 1, , 30\n"));
        // No data rows: nothing to enforce on either side.
        out = Cli.run("--pred", Cli.MODEL, Cli.file(".csv", LIGHT.substring(0, LIGHT.indexOf("0,0,idle"))));
        assertTrue(out, out.contains("after {\n}\n"));
        assertTrue(out, out.contains("* Signal sequence is satisfiable."));
    }

    @Test
    public void usage() {
        assertEquals("Correct usage: java -jar ele-validator.jar [--pred] [--csv] model sequence",
                assertThrows(IllegalArgumentException.class, () -> Cli.run(Cli.MODEL)).getMessage());
        // An unknown flag is rejected even when both file arguments are present.
        assertThrows(IllegalArgumentException.class, () -> Cli.run("--json", Cli.MODEL, "seq.csv"));
    }
}
