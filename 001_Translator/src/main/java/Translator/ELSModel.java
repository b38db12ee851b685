package Translator;

import edu.mit.csail.sdg.alloy4.A4Reporter;
import edu.mit.csail.sdg.ast.Expr;
import edu.mit.csail.sdg.ast.ExprConstant;
import edu.mit.csail.sdg.ast.ExprLet;
import edu.mit.csail.sdg.ast.ExprVar;
import edu.mit.csail.sdg.ast.Sig;
import edu.mit.csail.sdg.ast.Type;
import edu.mit.csail.sdg.parser.CompModule;
import edu.mit.csail.sdg.parser.CompUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class ELSModel {
    /**
     * Wraps one leaf signal or feature sig, holding one formula variable per named value plus the
     * let binding that gives each variable its meaning.
     */
    static class Signal {

        /* FINAL FIELDS */
        // label of the sig
        private final String label;
        public final Sig.PrimSig signal_sig;
        /**
         * Set by processModel after construction; addValue and toString need it, so it must be set
         * before either is called.
         */
        private Sig.PrimSig top_signal;
        // Electrum values stored by the sig
        private final Map<String, ExprVar> values;
        private final Map<ExprVar, Expr> lets;
        /* formula to eval it in sol */
        public final Expr eval;

        /* 	GET THE LET FORMULAS FOR THE SIGS	   */
        private Signal(Sig.PrimSig sig) {
            signal_sig = sig;
            label = normalize(sig.label);
            // initialize values and lets
            values = new HashMap<>();
            lets = new HashMap<>();

            // Feature is different, because there is no need to treat the "empty" state (no case)
            if (sig.parent.equals(feature)) {
                // is the sig a feature with different cases (or a boolean wrapper)?
                if (!sig.children().isEmpty()) {
                    // FOR EACH CASE CREATE NEW VAR
                    for (Sig.PrimSig ss : sig.children()) {
                        // new alloy var for each result (s0, s1..)
                        ExprVar v = ExprVar.make(null, "s" + values.size(), Type.FORMULA);
                        // store in the values map (associate to the label)
                        values.put(normalize(ss.label), v);
                        // EXPR: s in variant
                        lets.put(v, ss.in(variant));
                    }
                } else {
                    // Boolean
                    // EXPR: s0 = sig in variant, s1 = sig not in variant
                    ExprVar v1 = ExprVar.make(null, "s" + values.size(), Type.FORMULA);
                    // Numbering continues from the current map size so names within one signal
                    // stay distinct, e.g. s0 and s1.
                    ExprVar v2 = ExprVar.make(null, "s" + (values.size() + 1), Type.FORMULA);
                    values.put("true", v1);
                    values.put("false", v2);
                    lets.put(v1, signal_sig.in(variant));
                    lets.put(v2, signal_sig.in(variant).not());
                }
                // eval sig is just the sig itself (variant in)
                eval = signal_sig.in(variant);
            }
            else {  // signal
                // A plain signal gets its values later through addValue; here only the eval
                // formula is built, from the nearest "state" field found walking up the parents.
                if (!sig.parent.equals(binary_signal)) {
                    Sig.Field field = null;
                    // The walk goes to the root and keeps the last match, so a "state" field on an
                    // ancestor overrides one on the sig itself.
                    for (Sig.PrimSig aux = signal_sig; aux != null; aux = aux.parent) {
                        for (Sig.Field f : aux.getFields()) {
                            if (f.label.equals("state"))
                                field = f;
                        }
                    }
                    if (field == null)
                        throw new RuntimeException("missing state field for " + signal_sig);
                    // eval formula is the state field
                    eval = signal_sig.join(field);
                }
                else {  // boolean meta-signal
                    ExprVar v1 = ExprVar.make(null, "s" + values.size(), Type.FORMULA);
                    ExprVar v2 = ExprVar.make(null, "s" + (values.size() + 1), Type.FORMULA);
                    values.put("true", v1);
                    values.put("false", v2);
                    // On/off is membership in the SignalOn subset rather than a state field.
                    lets.put(v1, signal_sig.intersect(binary_signal_on).some());
                    lets.put(v2, signal_sig.intersect(binary_signal_on).no());

                    // eval formula is membership in binary_signal_on
                    eval = signal_sig.intersect(binary_signal_on).some();
                }
            }
            // always add the empty state
            ExprVar t = ExprVar.make(null, "t", Type.FORMULA);
            // The null key catches blank CSV cells, mapping them to a variable t that is bound to
            // a formula on EMPTYNESS.
            values.put(null, t);
            lets.put(t, ExprConstant.EMPTYNESS.no());
        }

        // 4. given a sequence of values representing a state, get the formulas for each state
        // after getting the formulas, go through the lets and substitute the constant with their values
        Expr formulize_sequence(List<String> seq) {
            Expr res = formulize(seq);
            if (res == null)
                return null;
            // remove duplicates
            for (String st : new HashSet<>(seq)) {
                ExprVar var = values.get(st);
                Expr exp = lets.get(var);
                // wrap everything inside a let formula binding the var to its value
                res = ExprLet.make(null, var, exp, res);
            }
            return res;
        }

        // 1. given a sequence of values representing a state, get the formulas for each state
        private Expr formulize(List<String> seq) {
            // The copy keeps the caller's list untouched while elements are removed during
            // recursion; an empty list fails here.
            seq = new ArrayList<>(seq); // make sure the list is modifiable
            String v = seq.remove(0);
            Expr av = values.get(v);
            // not knowing the values at some point just stop, do not process the rest of the sequence
            if (av == null)
                return null;
            // A feature is static, so only its first value counts and the rest of the list is
            // ignored.
            if (signal_sig.parent.equals(feature))
            		return av;
            if (seq.size() == 0) {
            		// the last state holds forever
                return av.always();
            }
            // recursive call to continue the sequence
            Expr tails = formulize(seq);
            // not knowing the values at some point just stop, do not process the rest of the sequence
            if (tails == null)
                return null;
            // a1 and after (a2 and after (...)))
            return av.and(tails.after());
            
        }

        // 2. add the sub sigs as possible values for this sig
        private void addValue(Sig sig) {
            // Only signals whose top-level sig sits directly under Signal gain state values;
            // binary and feature values are fixed in the constructor.
            if (top_signal.parent.equals(signal)) {
                ExprVar v = ExprVar.make(null, "s" + values.size(), Type.FORMULA);
                values.put(normalize(sig.label), v);
                Sig.Field field = null;
                // get the state field for the signal
                for (Sig.PrimSig aux = signal_sig; aux != null; aux = aux.parent) {
                    for (Sig.Field f : aux.getFields()) {
                        if (f.label.equals("state"))
                            field = f;
                    }
                }
                if (field == null)
                    throw new RuntimeException("missing state field for " + signal_sig);
                // EXPR: state.dc in off
                lets.put(v, signal_sig.join(field).in(sig));
            }
        }

        // makes the prints and return readable (used for debugging)
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(label + ": " + signal_sig.toString() + " -> " + top_signal.toString() + "\n");
            for (Map.Entry<String, ExprVar> x : values.entrySet()) {
                sb.append("\t" + x.getKey() + ": " + x.getValue().toString() + "\n");
            }
            return sb.toString();
        }
    }

    /* STATIC FIELDS */
    // store the signals that will be used to eval the model (String is signal name)
    final static Map<String, ELSModel.Signal> signals = new HashMap<>();
    // signal parent
    static Sig.PrimSig signal, binary_signal, state, feature;
    static Sig.SubsetSig  variant, binary_signal_on;
    
    /**
     * Registers every leaf beneath s as a Signal and returns those leaves, so a grouping sig is
     * represented by its leaves.
     */
    private static Set<Sig.PrimSig> processSignal(Sig.PrimSig s) {
        // if there are no other subsigs
        if (s.children().size() == 0) {	
            // add the signal to the list
            signals.put(normalize(s.label), new ELSModel.Signal(s));
            // return the signal
            return Collections.singleton(s);
        }
        // else wrapped sigs
        Set<Sig.PrimSig> res = new HashSet<>();
        // add to the values of the parent, the values of all the subsigs
        for (Sig.PrimSig c : s.children()) {
            // recursive call
            res.addAll(processSignal(c));
        }
        return res;
    }


    /**
     * Parses the model, finds the fixed base sigs by label, registers every signal and feature,
     * then attaches each XState's children as values of the leaves of X.
     */
    static CompModule processModel(String model) {

        /* LISTS THAT WILL BE USED */
        Map<String, Set<Sig.PrimSig>> signal_hierarchy = new HashMap<>();
        // parse the model file
        CompModule world = CompUtil.parseEverything_fromFile(new A4Reporter(), null, model);

        /* - FIND INITIAL SIGNALS - */
        for (Sig s : world.getAllSigs()) {
            // These sigs must all exist; a missing one leaves its field null and the loops below
            // fail.
            if (s.label.equals("this/Signal")) {
                signal = (Sig.PrimSig) s;
            }
            else if (s.label.equals("this/BooleanSignal")) {
                binary_signal = (Sig.PrimSig) s;
            }
            else if (s.label.equals("this/Feature")) {
            		feature = (Sig.PrimSig) s;
            }
            else if (s.label.equals("this/Variant")) { 
                variant = (Sig.SubsetSig) s;
            }
            else if (s.label.equals("this/State")) { 
                state = (Sig.PrimSig) s;
            }
            else if (s.label.equals("this/SignalOn")) { 
                binary_signal_on = (Sig.SubsetSig) s;
            }
        }
        // for each child of the Signal sig
        for (Sig.PrimSig s : signal.children()) {
            Set<Sig.PrimSig> leaves = processSignal(s);
            for (Sig.PrimSig ss : leaves)
                signals.get(normalize(ss.label)).top_signal = s;
            // record the leaf signals of X
            signal_hierarchy.put(normalize(s.label), leaves);
        }
        // for each child of the BinarySignal sig
        for (Sig.PrimSig s : binary_signal.children()) {
            Set<Sig.PrimSig> leaves = processSignal(s);
            for (Sig.PrimSig ss : leaves)
                signals.get(normalize(ss.label)).top_signal = s;
            // record the leaf signals of X
            signal_hierarchy.put(normalize(s.label), leaves);
        }
        for (Sig.PrimSig s : feature.children()) {
            signals.put(normalize(s.label), new ELSModel.Signal(s));
            signals.get(normalize(s.label)).top_signal = s;
            signal_hierarchy.put(normalize(s.label), Collections.singleton(s));
        }

        LoggerFactory.getLogger(Main.class).debug(signal_hierarchy.toString());

        /* - PROCESS DIFFERENT STATES - */
        for (Sig s : world.getAllSigs()) {
            // for each signal state (XState, YState...)
            if (s instanceof Sig.PrimSig && s.label.endsWith("State") && !s.label.equals("this/State") && ((Sig.PrimSig) s).parent.label.equals("this/State")) {
                // XState
                String sgn = normalize(s.label);
                // X
                sgn = sgn.substring(0, sgn.length()-5);
                if (signal_hierarchy.get(sgn) == null)
                    throw new RuntimeException("missing signal "+sgn);
                // for each leaf sig of X
                for (Sig ss : signal_hierarchy.get(sgn)) {
                    // add the different sub-cases of the state into a new values in the X sigs
                    String leaf_name = normalize(ss.label);
                    for (Sig.PrimSig c : ((Sig.PrimSig) s).children()) {
                        signals.get(leaf_name).addValue(c);
                    }
                }
            }
        }


        LoggerFactory.getLogger(Main.class).debug(signals.values().toString());
        for (Set<Sig.PrimSig> ss : signal_hierarchy.values()) {
            for (Sig.PrimSig s : ss) {
                // Every recorded leaf must have a registered Signal, or the model is rejected.
                if (signals.get(normalize(s.label)) == null)
                    throw new RuntimeException("missing values for "+s);
            }
        }
        return world;
    }

    // remove "this/" and lowercase
    private static String normalize(String label) {
        return label.substring(5).toLowerCase();
    }
}
