/*
 * Tests FieldPredicates on Base and Derived, where Derived declares its own private hidden. It
 * covers which instance fields a predicate selects below a bound class and in what order, and the
 * choice among several predicates. It also covers reading field values from an object,
 * isComparable on field types, and a FieldComparator that orders fields by an annotation's index.
 * The last test checks Methods.lookupMethod on the same pair of classes.
 */
package edu.mit.csail.sdg.util.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class FieldPredicatesTest {
  static class Base {
    int a = 1;
    transient int t = 2;
    static int s = 3;
    private int hidden = 4;

    int base() { return a; }
    @Override public String toString() { return "Base"; }
  }

  static class Derived extends Base {
    int b = 5;
    private int hidden = 6;

    @Override public String toString() { return "Derived"; }
  }

  private static String names(Collection<Field> fields) {
    List<String> names = new ArrayList<String>();
    for (Field f : fields) {
      names.add(f.getDeclaringClass().getSimpleName() + "." + f.getName());
    }
    return names.toString();
  }

  @Test
  public void satisfyingFields() {
    // The fields come in name order, so Base.t is last. Static s never appears, and of the two
    // hidden fields only Derived's is listed.
    assertEquals("[Base.a, Derived.b, Derived.hidden, Base.t]", names(FieldPredicates.satisfyingFields(
        FieldPredicates.AllInstanceFields, Derived.class, Object.class)));
    // The bound Base still contributes its own a, while transient t is left out.
    assertEquals("[Base.a, Derived.b, Derived.hidden]", names(FieldPredicates.satisfyingFields(
        FieldPredicates.AllNonTransientInstanceFields, Derived.class, Base.class)));
    // With false, the bound class's own fields are excluded, leaving only Derived's.
    assertEquals("[Derived.b, Derived.hidden]", names(FieldPredicates.satisfyingFields(
        FieldPredicates.AllInstanceFields, Derived.class, Base.class, false)));
  }

  /**
   * The predicate is built with a name here and with a comparator in orderByAnnotationIndex.
   */
  static final FieldPredicate ONLY_B = new FieldPredicates.AbstractFieldPredicate("OnlyB") {
    public boolean isInteresting(Field f) {
      return f.getName().equals("b");
    }
  };

  @Test
  public void firstPredicateAndValues() {
    // ONLY_B already finds b, so AllInstanceFields is never tried.
    assertEquals("[Derived.b]", names(FieldPredicates.firstPredicateWithSatisfyingFields(
        new FieldPredicate[] {ONLY_B, FieldPredicates.AllInstanceFields}, Derived.class, Object.class)));
    // Base has no b and no other predicate follows, so the result is empty.
    assertTrue(FieldPredicates.firstPredicateWithSatisfyingFields(
        new FieldPredicate[] {ONLY_B}, Base.class, Object.class).isEmpty());
    List<Object> values = new ArrayList<Object>();
    FieldPredicates.fieldValues(FieldPredicates.AllNonTransientInstanceFields, new Derived(), Object.class)
        .forEachRemaining(values::add);
    // The values follow the field order: a is 1, b is 5 and Derived's hidden is 6. Base's hidden
    // (4) and transient t are absent.
    assertEquals("[1, 5, 6]", values.toString());
  }

  @Test
  public void isComparable() throws Exception {
    assertTrue(FieldPredicates.isComparable(int.class));
    assertTrue(FieldPredicates.isComparable(String[].class));
    // Arrays of Strings count as comparable but arrays of int do not.
    assertFalse(FieldPredicates.isComparable(int[].class));
    assertFalse(FieldPredicates.isComparable(List.class.getMethod("subList", int.class, int.class).getGenericReturnType()));
    // get returns the type variable E, which isComparable rejects with an exception rather than
    // false.
    assertThrows(RuntimeException.class,
        () -> FieldPredicates.isComparable(List.class.getMethod("get", int.class).getGenericReturnType()));
  }

  @Retention(RetentionPolicy.RUNTIME)
  @interface Index {
    int value();
  }

  static class Ordered {
    @Index(2) int first;
    @Index(1) int second;
    int none;
  }

  static class Clash {
    @Index(1) int x;
    @Index(1) int y;
  }

  /**
   * Subclasses supply getIndex to read the int out of the annotation the comparator finds on each
   * field.
   */
  static final FieldComparator BY_INDEX = new FieldComparator(Index.class) {
    protected int getIndex(Annotation a) {
      return ((Index) a).value();
    }
  };

  @Test
  public void orderByAnnotationIndex() throws Exception {
    FieldPredicate indexed = new FieldPredicates.AbstractFieldPredicate(BY_INDEX) {
      public boolean isInteresting(Field f) {
        return f.isAnnotationPresent(Index.class);
      }
    };
    // second (index 1) comes before first (index 2), and none is filtered out by the predicate.
    assertEquals("[Ordered.second, Ordered.first]",
        names(FieldPredicates.satisfyingFields(indexed, Ordered.class, Object.class)));
    Field none = Ordered.class.getDeclaredField("none");
    // A field without Index has no index to read, so the comparison throws.
    assertThrows(NullPointerException.class, () -> BY_INDEX.compare(Ordered.class.getDeclaredField("first"), none));
    // Equal indexes on two fields are an error, not a tie.
    assertThrows(RuntimeException.class,
        () -> BY_INDEX.compare(Clash.class.getDeclaredField("x"), Clash.class.getDeclaredField("y")));
  }

  @Test
  public void lookupMethod() throws Exception {
    Method m = Methods.lookupMethod(Derived.class, "toString", null);
    assertEquals(Derived.class.getDeclaredMethod("toString"), m);
    // null and an empty parameter array return the very same Method object.
    assertSame(m, Methods.lookupMethod(Derived.class, "toString", new Class<?>[0]));
    assertEquals(Base.class, Methods.lookupMethod(Derived.class, "base", null).getDeclaringClass());
    // A missing method fails with an AssertionError, not a checked exception.
    assertThrows(AssertionError.class, () -> Methods.lookupMethod(Derived.class, "missing", null));
  }
}
