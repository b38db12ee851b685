/*
 * Tests ClassPredicates on small hierarchies. It checks immutability decided from @Immutable and
 * @Mutable on a class and its supertypes, and from known library types. It checks the supertype
 * search driven by a ClassPredicate whose three-valued answer ends the search or sends it further
 * up. It also checks the text classDesc builds from a class's superclass and interfaces.
 */
package edu.mit.csail.sdg.util.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import checkers.igj.quals.Immutable;
import checkers.igj.quals.Mutable;

import edu.mit.csail.sdg.util.bits.ThreeBit;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ClassPredicatesTest {
  @Immutable interface Value {}
  static class Money implements Value {}
  @Mutable static class Wallet extends Money {}
  static class Purse extends Wallet {}
  @Mutable interface Changing {}
  @Immutable static class Confused implements Changing {}
  enum Coin { PENNY }

  @Test
  public void immutability() {
    assertTrue(ClassPredicates.isImmutable(new Money()));
    // Purse inherits Wallet's @Mutable, which outweighs the @Immutable reached further up through
    // Money's Value.
    assertFalse(ClassPredicates.isImmutable(new Purse()));
    // An @Immutable class implementing a @Mutable interface is not counted as immutable.
    assertFalse(ClassPredicates.isImmutableClass(Confused.class));
    // Enums, strings, boxed numbers and BigDecimal count as immutable, and so do both an empty
    // list and an unmodifiable list.
    for (Object o : new Object[] {Coin.PENNY, "s", 1, BigDecimal.ONE, Collections.emptyList(),
        Collections.unmodifiableList(new ArrayList<Object>())}) {
      assertTrue(o.toString(), ClassPredicates.isImmutable(o));
    }
    // A plain Object is not assumed immutable.
    for (Object o : new Object[] {new AtomicInteger(), new ArrayList<Object>(), new Object()}) {
      assertFalse(o.toString(), ClassPredicates.isImmutable(o));
    }
  }

  /** Answers FALSE at Money, TRUE at Serializable, and looks further up elsewhere. */
  static class Finder implements ClassPredicate<Object> {
    public ThreeBit holds(Class<?> c) {
      return c == Money.class ? ThreeBit.FALSE : c == Serializable.class ? ThreeBit.TRUE : ThreeBit.UNKNOWN;
    }

    public ClassAnnotationMap<Object> results() {
      return ClassAnnotationMap.empty();
    }
  }

  static class Note extends Money implements Serializable {}

  @Test
  public void supertypeSearch() {
    // Money and Serializable sit one level up from Note, the superclass first.
    assertFalse(ClassPredicates.checkPredicateOnSelfAndSuperTypes(Note.class, new Finder(), false));
    assertTrue(ClassPredicates.checkPredicateOnSelfAndSuperTypes(Note.class, new Finder()));
    // Finder answers UNKNOWN for Object, and the search ends with false.
    assertFalse(ClassPredicates.checkPredicateOnSelfAndSuperTypes(Object.class, new Finder()));
  }

  @Test
  public void classDesc() {
    // The format is the name, then the superclass, then the interfaces as a printed array.
    assertEquals(Note.class.getName() + "[extends " + Money.class.getName()
        + "; implements [interface java.io.Serializable]]", ClassPredicates.classDesc(Note.class));
    // String gets its bare name, with no bracketed part.
    assertEquals("java.lang.String", ClassPredicates.classDesc(String.class));
    // A member interface has no superclass.
    assertEquals(Value.class.getName() + "[extends null; implements []]", ClassPredicates.classDesc(Value.class));
  }
}
