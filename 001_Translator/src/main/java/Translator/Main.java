/*
 * Parses the command-line flags, then reads the model through ELSModel.processModel, which fills
 * ELSModel.signals, and only then the CSV through CSVToElectrum.processCSV, whose lookups need
 * those signals. The CSV yields an input formula and an expected formula. These are conjoined with
 * the model's facts, with the expected side wrapped in after, and run as a single command. The
 * result is printed as satisfiable or not, optionally followed by a CSV rebuilt from the solution
 * and a visualizer window.
 */
package Translator;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import edu.mit.csail.sdg.alloy4.A4Reporter;
import edu.mit.csail.sdg.alloy4.Pair;
import edu.mit.csail.sdg.alloy4viz.VizGUI;
import edu.mit.csail.sdg.ast.Command;
import edu.mit.csail.sdg.ast.Expr;
import edu.mit.csail.sdg.ast.ExprList;
import edu.mit.csail.sdg.parser.CompModule;
import edu.mit.csail.sdg.translator.A4Options;
import edu.mit.csail.sdg.translator.A4Solution;
import edu.mit.csail.sdg.translator.TranslateAlloyToKodkod;

import java.io.IOException;
import java.util.List;

import kodkod.engine.config.Reporter;
import kodkod.engine.satlab.SATFactory;

import org.slf4j.LoggerFactory;

public class Main {
    /**
     * Set by main from the options and read only in processCSV, so main must finish parsing them
     * before calling it.
     */
    static boolean print_pred = false, print_csv = false, show_viz = false;

    // entry point, read arguments from command line
    public static void main(String[] args) throws IOException {
        // at least 2 arguments required
        if (args.length < 2)
            throw new IllegalArgumentException("Correct usage: java -jar ele-validator.jar [--pred] [--csv] model sequence");
                    
        // check the additional arguments
        for (int i = 0; i < args.length - 2; i++) {
            // Only the arguments before the last two are treated as options. The last two are
            // always the model path and the CSV path, in that order.
            switch (args[i]) {
                case "--pred":
                    print_pred = true;
                    break;
                case "--csv":
                    print_csv = true;
                    break;
                case "--viz":
                    show_viz = true;
                    break;
                default:
                    throw new IllegalArgumentException("Correct usage: java -jar ele-validator.jar [--pred] [--csv] model sequence");
            }
        }
        // remove annoying warnings
        Logger logger = (Logger) LoggerFactory.getLogger(Reporter.class);
        // CSVToElectrum and ELSModel log through Main's logger, so raising it to ERROR hides their
        // missing-signal warnings and debug dumps.
        logger.setLevel(Level.WARN);
        logger = (Logger) LoggerFactory.getLogger(Main.class);
        logger.setLevel(Level.ERROR);

        /* CONVERT FROM ELECTRUM TO ALLOY */
        // 1. process the model (obtain signals)
        CompModule world = ELSModel.processModel(args[args.length - 2]);
        // 2. process the csv (formulize signals)
        processCSV(args[args.length - 1], world);
    }

    private static void processCSV(String csv, CompModule world) throws IOException {
        Pair<Expr, Expr> signals = CSVToElectrum.processCSV(csv);
        // Printing happens before solving, so the formulas show even when the sequence is
        // unsatisfiable.
        if (print_pred) {
            System.out.println("* Electrum formula enforcing the signal sequence:\n");
            StringBuilder sb = new StringBuilder();
            // Both formulas are built from TRUE by repeated and, so each is an ExprList unless no
            // signal on its side had values and it is still TRUE, which has nothing to print.
            for (Expr e : signals.a instanceof ExprList ? ((ExprList) signals.a).args : List.<Expr>of()) {
                sb.append(prettyprint(0, e.toString()));
                sb.append("\n");
            }
            sb.append("after {\n");
            for (Expr e : signals.b instanceof ExprList ? ((ExprList) signals.b).args : List.<Expr>of()) {
                sb.append(prettyprint(1, e.toString()));
            	sb.append("\n");
            }
            sb.append("}\n");
            System.out.println(sb.toString());
        }
        // CSVToElectrum.states is set inside CSVToElectrum.processCSV, so that call must come
        // first. For example, three input rows give states 4 and an upper bound of 9. The expected
        // formula goes under after so it is checked one state later, matching the i + 1 lookup in
        // processSolution.
        Command cmd = new Command(false, 3,1,0, CSVToElectrum.states, CSVToElectrum.states + 5, null, world.getAllReachableFacts().and(signals.a).and(signals.b.after()));
           
        A4Reporter rep = new A4Reporter();
        A4Options opt = new A4Options();
        // use MiniSat (JNI) as sat solver where the Alloy jar ships it for this machine, else SAT4J
        opt.solver = SATFactory.find("minisat").orElse(SATFactory.DEFAULT);
        A4Solution sol = TranslateAlloyToKodkod.execute_command(rep, world.getAllSigs(), cmd, opt);
        System.out.println("* Signal sequence is " + (sol.satisfiable() ? "satisfiable." : "unsatisfiable."));
        if (print_csv && sol.satisfiable()) {
            System.out.println("* Possible CSV sequence for the signal sequence:\n");
            System.out.println(CSVToElectrum.processSolution(sol));
        }
        if (show_viz && sol.satisfiable()) {
        		// The XML is written to a fixed name in the working directory and reloaded from
        		// that same name, so each run overwrites the previous file.
        		sol.writeXML("alloy_example_output.xml", world.getAllFunc());
            VizGUI viz = new VizGUI(false, "alloy_example_output.xml", null); 
            viz.loadXML("alloy_example_output.xml",true);
        }
    }

    /**
     * Rewrites a formula's toString into the nested let layout, with each leading tab coming from
     * indent.
     */
    private static String prettyprint(int indent, String str) {
        String indent_str = "";
        while (indent-- > 0)
            indent_str += "\t";
        String aux;
        // Each rewrite of AND[a, after b] into a;b shortens the string, so the loop stops once a
        // pass leaves the length unchanged.
        while ((aux = str.replaceAll("AND\\[(.*?), after (.*?)\\]", "$1;$2")).length() != str.length()) {
            str = aux;
        }
        // Nested lets such as let s0 | (let t | X) become let s0, t | X, and this repeats until
        // none remain.
        while ((aux = str.replaceAll("let (.*?) \\| \\(let (.*?) \\| (.*)\\)", "let $1, $2 | $3")).length() != str.length()) {
            str = aux;
        }
        str = str.replaceAll("\\(let (.*?) \\| (.*?)\\)", indent_str + "let $1" + " |\n" + indent_str + "$2");
        return str;
    }
}
