/*
 * Reads edn text with clojure.edn/read-string, wraps each result in a RecifeEdnValue and uses it
 * through TLC's Value methods. It selects a key, prints values, compares two maps whose keys are
 * written in different orders, and builds a map from values created through the static factories.
 */
import clojure.java.api.Clojure;
import clojure.lang.IFn;

import recife.RecifeEdnValue;

import tlc2.value.impl.Value;

/** Wraps edn data as a TLC value and uses it as TLC would. */
public class Example {
    public static void main(String[] args) {
        IFn read = Clojure.var("clojure.edn", "read-string");
        // The read-string var can only be invoked once clojure.edn is loaded, so it is required
        // before the first read.
        Clojure.var("clojure.core", "require").invoke(Clojure.read("clojure.edn"));
        RecifeEdnValue inventory = new RecifeEdnValue(read.invoke("{:apples 3, :pears 5}"));

        Value pears = inventory.select(new RecifeEdnValue(read.invoke(":pears")));
        System.out.println("inventory = " + inventory.toString(new StringBuffer(), 0, true));
        System.out.println("inventory[:pears] = " + pears.toString(new StringBuffer(), 0, true));

        RecifeEdnValue other = new RecifeEdnValue(read.invoke("{:pears 5, :apples 3}"));
        // Key order in the text does not matter: the two maps are equal and compareTo gives 0.
        System.out.println("equal to {:pears 5, :apples 3}: " + inventory.equals(other)
                + ", compareTo: " + inventory.compareTo(other));

        Value built = RecifeEdnValue.createMap(
                new Value[] {RecifeEdnValue.createString("a"), RecifeEdnValue.createString("b")},
                new Value[] {RecifeEdnValue.createInt(1), RecifeEdnValue.createInt(2)}, null);
        System.out.println("createMap = " + built.toString(new StringBuffer(), 0, true));
    }
}
