/*
 * Shows the reflection helpers on a small hierarchy in which Point3 extends Point, Point
 * implements Shape, and Shape carries @Immutable. It looks up that annotation as Point3 inherits
 * it, asks whether several library objects count as immutable, and lists Point3's instance fields
 * up to Object together with their values. Point3 declares its own y, so both y fields appear. It
 * ends by looking up toString.
 */
import checkers.igj.quals.Immutable;

import edu.mit.csail.sdg.util.reflection.Annotations;
import edu.mit.csail.sdg.util.reflection.ClassPredicates;
import edu.mit.csail.sdg.util.reflection.FieldPredicates;
import edu.mit.csail.sdg.util.reflection.Methods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** Annotation, immutability, field and method lookup on a few small classes. */
public class Example {
    @Immutable
    interface Shape {
    }

    static class Point implements Shape {
        final int x = 1;
        final int y = 2;

        @Override
        public String toString() {
            return "Point";
        }
    }

    static class Point3 extends Point {
        final int y = 20; // hides Point's y
        final int z = 3;

        @Override
        public String toString() {
            return "Point3";
        }
    }

    public static void main(String[] args) {
        // The result is printed whole, with the classes on which the annotation was found.
        System.out.println("Immutable on Point3, through Shape: "
                + Annotations.getAnnotation(Point3.class, Immutable.class));

        for (Object o : new Object[] {new Point3(), "text", 42, new AtomicInteger(),
                new ArrayList<>(), Collections.emptyList()}) {
            System.out.println("immutable " + o.getClass().getName() + ": " + ClassPredicates.isImmutable(o));
        }

        System.out.print("fields of Point3:");
        Point3 p = new Point3();
        for (java.lang.reflect.Field f : FieldPredicates.satisfyingFields(FieldPredicates.AllInstanceFields,
                Point3.class, Object.class)) {
            System.out.print(" " + f.getDeclaringClass().getSimpleName() + "." + f.getName());
        }
        System.out.print(" =");
        // Reads the same fields from p. FieldPredicatesTest expects the values in the order
        // satisfyingFields lists the fields.
        FieldPredicates.fieldValues(FieldPredicates.AllInstanceFields, p, Object.class)
                .forEachRemaining(v -> System.out.print(" " + v));
        System.out.println();

        System.out.println("toString of Point3 is "
                + Methods.lookupMethod(Point3.class, "toString", null));
    }
}
