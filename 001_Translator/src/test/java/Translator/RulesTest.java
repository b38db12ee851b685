/*
 * Checks how CSVToElectrum turns CSV cells into Electrum formulas over the lamp model.
 * inputFormula loads the model into ELSModel's static signal table first, then converts SIGNALS,
 * and the tests read the text of the result's a part. Cells are matched against each column's
 * ranges, and a bad cell or an unknown signal is dropped rather than reported. The last test
 * appends sigs to a copy of the model and expects loading to fail with a named error.
 */
package Translator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    // Button's x is not a number and 5 lies outside its ranges; the model has no Horn.
    static final String SIGNALS = "Step,Time,Note,Light,Level,Button,AutoDim,Mode,Horn,,Light\n"
            + ",,,0=Off;1-50=Dim;51-100=Bright,0-100,0=False;1=True,0=False;1=True,1=Eco;2=Sport,0-1,,0=Off;1-50=Dim;51-100=Bright\n"
            + "0,0,a,0,5,1,1,1,1,,30\n"
            + "1,0,a,50,,x,,,,,\n"
            + "2,0,a,51,,5,,,,,\n";

    @Before
    public void reset() {
        Cli.reset();
    }

    /**
     * Loads the model before converting the CSV, since the cells are matched against the signals
     * the model declares.
     */
    private static String inputFormula() throws IOException {
        ELSModel.processModel(Cli.MODEL);
        return CSVToElectrum.processCSV(Cli.file(".csv", SIGNALS)).a.toString();
    }

    @Test
    public void rangeRow() throws IOException {
        String a = inputFormula();
        // 0 is a single value, 50 and 51 the bounds of two ranges, and a bare range is All.
        assertTrue(a, a.contains("(this/Light <: state) in this/Off | (let s2= this/Light . (this/Light <: state) in this/Dim"
                + " | (let s3= this/Light . (this/Light <: state) in this/Bright | AND[s1, after AND[s2, after always s3]]"));
        assertTrue(a, a.contains("(this/Level <: state) in this/All"));
    }

    @Test
    public void cellsOutsideTheRangesAreSkipped() throws IOException {
        String a = inputFormula();
        // Button reads 1, x and 5. Only the first row's 1 is kept, and as the last kept value it
        // holds always.
        assertTrue(a, a.contains("(let s0= some this/Button & this/SignalOn | always s0)"));
        // The Horn column is dropped entirely, even though its cell 1 lies within its range.
        assertFalse(a, a.contains("Horn"));
    }

    @Test
    public void booleanSignalAndFeatures() throws IOException {
        String a = inputFormula();
        assertTrue(a, a.contains("some this/Button & this/SignalOn"));
        // AutoDim is tested for membership in Variant, not in SignalOn as Button is.
        assertTrue(a, a.contains("this/AutoDim in this/Variant"));
        // Mode's 1 is named Eco in the ranges row.
        assertTrue(a, a.contains("(let s0= this/Eco in this/Variant | s0)"));
    }

    @Test
    public void featureKeepsItsFirstValue() throws IOException {
        // Variant is static, so only the first value can hold: on, and the light dims.
        String csv = "Step,Time,Note,Button,AutoDim,,Light\n"
                + ",,,0=False;1=True,0=False;1=True,,0=Off;1-50=Dim;51-100=Bright\n"
                + "0,0,a,0,1,,30\n"
                + "1,0,a,0,0,,30\n";
        assertTrue(Cli.run(Cli.MODEL, Cli.file(".csv", csv)).contains("* Signal sequence is satisfiable."));
    }

    /**
     * Writes a temporary copy of the lamp model with extra Alloy lines appended, so each error
     * case starts from a model that otherwise loads.
     */
    private static String withModelLines(String lines) throws IOException {
        return Cli.file(".als", Files.readString(Paths.get(Cli.MODEL)) + lines);
    }

    @Test
    public void modelErrors() throws IOException {
        // A Horn signal is declared with no HornState hierarchy to supply its state field.
        String noState = withModelLines("one sig Horn extends Signal {}\n");
        assertTrue(assertThrows(RuntimeException.class, () -> ELSModel.processModel(noState))
                .getMessage().startsWith("missing state field for this/Horn"));
        // The first failed load may have left signals in the static table, so it is cleared before
        // the second.
        Cli.reset();
        // Here a state hierarchy exists with no Horn sig, and the message names the signal in
        // lower case.
        String noSignal = withModelLines("abstract sig HornState extends State {}\none sig Loud extends HornState {}\n");
        assertTrue(assertThrows(RuntimeException.class, () -> ELSModel.processModel(noSignal))
                .getMessage().equals("missing signal horn"));
    }
}
