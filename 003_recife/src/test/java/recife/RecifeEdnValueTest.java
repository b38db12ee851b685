/*
 * Tests RecifeEdnValue, a TLC Value that wraps Clojure data, whose behaviour is looked up in vars
 * of the namespace recife.class.recife-edn-value. Vars such as edn-apply and edn-init serve a
 * method in general, and names such as edn-apply-Value-int serve one overload. withRoot rebinds or
 * unbinds a var for one body and then restores it, so each test can check the fallbacks: an
 * unbound var either leaves the superclass behaviour in place or throws
 * UnsupportedOperationException naming the var.
 */
package recife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import org.junit.Test;

import tla2sany.semantic.SemanticNode;

import tlc2.value.impl.Value;

public class RecifeEdnValueTest {

    private static RecifeEdnValue v(String edn) {
        return new RecifeEdnValue(Clojure.read(edn));
    }

    private static IFn fn(String src) {
        // Evaluates source text into a Clojure function, so that it can become a var's root.
        return (IFn) Clojure.var("clojure.core", "eval").invoke(Clojure.read(src));
    }

    /** Runs body with the namespace's var bound to root, or unbound where root is null. */
    private static void withRoot(String name, Object root, Runnable body) {
        Var var = RT.var("recife.class.recife-edn-value", name);
        // Both whether the var had a root and its raw root are saved, so that finally can restore
        // an unbound var as unbound. Vars are global, so a binding left behind would change the
        // other tests.
        boolean had = var.hasRoot();
        Object old = var.getRawRoot();
        if (root == null)
            var.unbindRoot();
        else
            var.bindRoot(root);
        try {
            body.run();
        } finally {
            if (had)
                var.bindRoot(old);
            else
                var.unbindRoot();
        }
    }

    @Test
    public void wrapsData() {
        Object data = Clojure.read("{:a 1}");
        // The constructor keeps the very object it was given as state.
        assertSame(data, new RecifeEdnValue(data).state);
    }

    @Test
    public void usedAsAFunction() {
        RecifeEdnValue m = v("{:a 1, [1 2] :pair}");
        assertEquals(v("1"), m.select(v(":a")));
        // A missing key gives null from select.
        assertNull(m.select(v(":z")));
        assertEquals(v("1"), m.apply(v(":a"), 0));
        // An array of arguments is looked up as the vector key [1 2].
        assertEquals(v(":pair"), m.apply(new Value[] {v("1"), v("2")}, 0));
        // Unlike select, apply on a missing key throws.
        assertThrows(IllegalArgumentException.class, () -> m.apply(v(":z"), 0));
        assertEquals(v("#{:a [1 2]}"), m.getDomain());
        assertEquals(2, m.size());
        // A tuple counts its positions from 1.
        RecifeEdnValue t = v("[:x :y]");
        assertEquals(v(":y"), t.select(v("2")));
        // Index 0 lies outside a tuple, since positions start at 1.
        assertNull(t.select(v("0")));
        assertEquals(v("#{1 2}"), t.getDomain());
    }

    @Test
    public void toldApart() {
        RecifeEdnValue a = v("{:a 1, :b 2}");
        RecifeEdnValue same = v("{:b 2, :a 1}");
        RecifeEdnValue other = v("{:a 2}");
        assertEquals(a, same);
        assertNotEquals(a, other);
        assertEquals(0, a.compareTo(same));
        assertNotEquals(0, a.compareTo(other));
        // Swapping the operands flips the sign of the comparison.
        assertEquals(-Integer.signum(a.compareTo(other)), Integer.signum(other.compareTo(a)));
        assertTrue(v("1").compareTo(v("2")) < 0);
        // With the same seed, equal maps give the same fingerprint whatever their key order.
        assertEquals(a.fingerPrint(7), same.fingerPrint(7));
        assertNotEquals(a.fingerPrint(7), other.fingerPrint(7));
        assertEquals(a.hashCode(), same.hashCode());
    }

    @Test
    public void printed() {
        // The text is appended to the buffer passed in, after its x.
        assertEquals("x{:a \"s\"}", v("{:a \"s\"}").toString(new StringBuffer("x"), 0, false).toString());
        // The keyword :name and the string "name" yield the same unique-string object.
        assertSame(v(":name").getUniqueString(), v("\"name\"").getUniqueString());
        assertEquals("name", v("name").getUniqueString().toString());
    }

    @Test
    public void builtFromValues() {
        Value[] keys = {RecifeEdnValue.createString("a"), RecifeEdnValue.createString("b")};
        Value[] vals = {RecifeEdnValue.createInt(1), RecifeEdnValue.createInt(2)};
        assertEquals(v("{\"a\" 1, \"b\" 2}"), RecifeEdnValue.createMap(keys, vals, null));
        assertEquals(v("[\"a\" 1]"), RecifeEdnValue.createTuple(new Value[] {keys[0], vals[0]}, null));
        // empty on a vector gives an empty map, not an empty vector.
        assertEquals(v("{}"), v("[1]").empty());
    }

    @Test
    public void unboundVarsFallBack() {
        RecifeEdnValue a = v("{:a 1}");
        assertSame(a, a.normalize());
        // clone yields a distinct object that is still equal to the original.
        Object copy = a.clone();
        assertNotSame(a, copy);
        assertEquals(a, copy);
        assertFalse(a.isAtom());
        withRoot("edn-isAtom", fn("(fn [this] true)"), () -> assertTrue(a.isAtom()));
        // Once withRoot restores the unbound var, isAtom answers false again.
        assertFalse(a.isAtom());
        assertTrue(assertThrows(UnsupportedOperationException.class, () -> a.createFrom(null))
                .getMessage().contains("recife.class.recife-edn-value/edn-createFrom"));
        // Unbinding edn-apply makes apply unsupported, so apply's usual result comes through that
        // var.
        withRoot("edn-apply", null,
                () -> assertThrows(UnsupportedOperationException.class, () -> a.apply(v(":a"), 0)));
    }

    @Test
    public void initMustGiveArgsAndState() {
        // edn-init's result is indexed for two entries, so a one-element vector fails with
        // IndexOutOfBoundsException.
        withRoot("edn-init", fn("(fn [data] [[]])"),
                () -> assertThrows(IndexOutOfBoundsException.class, () -> new RecifeEdnValue(1)));
        withRoot("edn-init", null,
                () -> assertThrows(UnsupportedOperationException.class, () -> new RecifeEdnValue(1)));
    }

    @Test
    public void overloadSpecificApplyWins() {
        RecifeEdnValue a = v("{:a 1, [:a] 2}");
        // The single-Value overload takes this var ahead of edn-apply, while the array overload
        // still finds [:a] and returns 2.
        withRoot("edn-apply-Value-int", fn("(fn [this arg cnt] (recife.RecifeEdnValue. :one))"), () -> {
            assertEquals(v(":one"), a.apply(v(":a"), 0));
            assertEquals(v("2"), a.apply(new Value[] {v(":a")}, 0));
        });
        // The array overload has its own var, which wins in the same way.
        withRoot("edn-apply-Value<>-int", fn("(fn [this args cnt] (recife.RecifeEdnValue. :many))"),
                () -> assertEquals(v(":many"), a.apply(new Value[] {v(":a")}, 0)));
        assertEquals(v("1"), a.apply(v(":a"), 0));
    }

    @Test
    public void voidOverrideCallsFunctionOrSuper() {
        RecifeEdnValue a = v("{}");
        SemanticNode node = new SemanticNode() {};
        Object[] seen = new Object[1];
        // The function receives the value itself and the node passed to setSource.
        AFn record = new AFn() {
            @Override
            public Object invoke(Object self, Object source) {
                seen[0] = source;
                return null;
            }
        };
        // While edn-setSource is bound, the call goes to the function alone and nothing is stored.
        // Once it is unbound, setSource stores the node as the superclass does.
        withRoot("edn-setSource", record, () -> a.setSource(node));
        assertSame(node, seen[0]);
        assertFalse(a.hasSource());
        a.setSource(node);
        assertSame(node, a.getSource());
    }
}
