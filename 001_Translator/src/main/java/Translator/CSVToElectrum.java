package Translator;

import edu.mit.csail.sdg.alloy4.Pair;
import edu.mit.csail.sdg.ast.Expr;
import edu.mit.csail.sdg.ast.ExprConstant;
import edu.mit.csail.sdg.translator.A4Solution;
import edu.mit.csail.sdg.translator.A4TupleSet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class CSVToElectrum {

	/* STATIC FIELDS */
    private static Map<String, Map<Pair<Integer, Integer>, String>> ranges;
    private static List<String[]> seq;
    private static String[] header_raw, ranges_raw;
    // position of the empty column 
    private static int division;

	
	/**
	 * Reads a CSV whose first row holds signal names and second row their value ranges, with an
	 * empty header column splitting the input sequence (left) from the timed-after expectations
	 * (right). Returns both as conjoined formulas and also sets the static state count.
	 */
	public static Pair<Expr, Expr> processCSV(String csv) throws IOException
	{
        /* READ CSV FILE */
        ranges = new HashMap<>();
        seq = new ArrayList<>();
        BufferedReader fr = new BufferedReader(new FileReader(csv));
        try {
            String ln = fr.readLine();
            header_raw = ln.split(",");
            ln = fr.readLine();
            // The -1 limit keeps trailing empty cells, so ranges_raw has a cell for every header
            // column.
            ranges_raw = ln.split(",", -1);
            // If several header cells are empty, the last one wins as the division.
            for (int i = 0; i < header_raw.length; i++) {
                if (header_raw[i].isEmpty())
                    division = i;
                // Must run before processSignal, which looks ranges up by the raw header name.
                processRanges(header_raw[i], ranges_raw[i]);
            }
            while ((ln = fr.readLine()) != null) {
                // The -1 limit keeps trailing empty cells, so every row has as many columns as the
                // header and state[i] stays in bounds for blank tail values.
                seq.add(ln.split(",", -1));
            }
        } finally {
            fr.close();
        }
        
        List<List<String>> seq_vals = new ArrayList<>();
        // Columns 0 to 2 are never treated as signals; seq_vals index k matches header column k +
        // 3, and a null entry marks a signal absent from the model.
        for (int i = 3; i < header_raw.length; i++) {
            seq_vals.add(processSignal(i));        	
        }

        /*FORMULIZE SEQUENCE */
        Expr a = ExprConstant.TRUE;
        // The column count sets states, so with several input signals the last processed one
        // decides; e.g. 4 rows gives 5 states.
        for (int i = 3; i < division; i++) {
        	List<String> curr_seq = seq_vals.get(i - 3);
            // An empty value list is skipped rather than handed to formulize, which would fail
            // removing from an empty list.
            if (curr_seq == null || curr_seq.isEmpty())
                continue;
            states = curr_seq.size() + 1;
            // Lookup uses the lowercased header, matching the lowercased keys in ELSModel.signals.
            Expr value = ELSModel.signals.get(header_raw[i].toLowerCase()).formulize_sequence(curr_seq);
            if (value == null)
                LoggerFactory.getLogger(Main.class).warn("Missing vals in: " + seq_vals.get(i - 3));
            else
                a = a.and(value);
        }
        Expr b = ExprConstant.TRUE;
        for (int i = division + 1; i < header_raw.length; i++) {
            List<String> curr_seq = seq_vals.get(i - 3);
            // As on the input side, an empty value list for an expected signal is skipped.
            if (curr_seq == null || curr_seq.isEmpty())
                continue;
            Expr value = ELSModel.signals.get(header_raw[i].toLowerCase()).formulize_sequence(curr_seq);
            if (value == null)
                LoggerFactory.getLogger(Main.class).warn("Missing vals in: " + seq_vals.get(i - 3));
            else
                b = b.and(value);
        }
        
        // input sequence given by the values and the final timed-after formula
		return new Pair<Expr, Expr>(a, b);
	}
	
	// number of states to synthesize (one more than the length of the sequence)
    public static int states = 0;
	
	/**
	 * Maps each row's raw number in column i to the name of the range that holds it; a blank cell
	 * becomes null, standing for the empty state.
	 */
	private static List<String> processSignal(int i){
			
		    if (ELSModel.signals.get(header_raw[i].toLowerCase()) == null) {
	            LoggerFactory.getLogger(Main.class).warn("Missing sig: " + header_raw[i]);
	            return null;
	        }
	        List<String> state_vals = new ArrayList<String>();
	        // for each row in the csv (sequence of states)
	        l1: for (String[] state : seq) {
	            if (state[i].equals("")) {
	                state_vals.add(null);
	                continue;
	            }
	            try {
	                // A cell that fails to parse is only printed and adds nothing, so the list can
	                // be shorter than the row count.
	                int val = Integer.valueOf(state[i]); 
	                // for each possible value range; rows matching no range are skipped, as are all
	                // rows of a signal whose ranges cell is empty
	                for (Pair<Integer, Integer> rgs : ranges.getOrDefault(header_raw[i], Map.of()).keySet()) {
	                    if (val >= rgs.a && val <= rgs.b) {
	                        state_vals.add(ranges.get(header_raw[i]).get(rgs).toLowerCase());
	                        continue l1;
	                    }	                    
	                }
	            }
	            catch (NumberFormatException e) {
	                e.printStackTrace();
	            }
	        }
	        // return list of values
	        return state_vals;
	}
		
	/**
	 * Parses "lo-hi=Name;v=Name2;..." into inclusive ranges; a bare "lo-hi" gets the name "All"
	 * and a single number v stands for v-v. An empty cell registers no ranges for the signal.
	 */
	private static void processRanges(String signal, String ranges_raw) {
        if (ranges_raw.isEmpty())
            return;
        ranges.put(signal, new HashMap<Pair<Integer, Integer>, String>());
        for (String range : ranges_raw.split(";")) {
            String[] vals = range.split("=");
            String r = vals.length == 1 ? "All" : vals[1];
            String[] v = vals[0].split("-");
            // Negative numbers cannot be written, because the minus would be read as the range
            // separator.
            int v1 = Integer.valueOf(v[0]);
            int v2 = v.length == 1 ? v1 : Integer.valueOf(v[1]);
            ranges.get(signal).put(new Pair<>(v1, v2), r);
        }
    }
	
	/**
	 * Echoes the header and range rows, then fills each blank cell of the sequence with the value
	 * the solver chose at that row's state.
	 */
	public static String processSolution(A4Solution sol) {
        String res = "";
        for (int j = 0; j < header_raw.length; j++) {
            res += header_raw[j];
            if (j < header_raw.length - 1)
                res += ", ";
        }
        res += "\n";
        for (int j = 0; j < ranges_raw.length; j++) {
            res += ranges_raw[j];
            if (j < ranges_raw.length - 1)
                res += ", ";
        }
        res += "\n";
        for (int i = 0; i < seq.size(); i++) {
            // print each signal
            for (int j = 0; j < seq.get(i).length; j++) {
                if (seq.get(i)[j].equals("")) {
                    ELSModel.Signal signal = ELSModel.signals.get(header_raw[j].toLowerCase());
                    if (signal != null) {
                        // evaluate the signal on the state of this row (one state later for the expected cells, right of the division)
                        Object e = sol.eval(signal.eval, j > division? i + 1 : i);
                        if (e instanceof A4TupleSet) {
                            // Only the first tuple is used; its type printed as an expression
                            // gives the sig name.
                            e = ((A4TupleSet) e).iterator().next().type().toExpr();
                        }
                        // Strips the "this/" module prefix so names match the CSV.
                        res += e.toString().startsWith("this/") ?
                                e.toString().substring(5) :
                                e.toString();
                    }
                }
                else
                    res += seq.get(i)[j];
                if (j < seq.get(i).length - 1)
                    res += ", ";
            }
            res += "\n";
        }
        return res;
    }
}
