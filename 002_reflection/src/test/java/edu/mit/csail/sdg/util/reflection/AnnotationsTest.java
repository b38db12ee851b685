/*
 * Tests Annotations' lookups on a small hierarchy of classes and interfaces carrying Colour.
 * getAnnotation returns a ClassAnnotationMap from each class where a Colour was found to that
 * Colour. Object's entry is the standard Colour read from the spec.java.lang.Object proxy. The
 * resolve methods then pick one entry, or fail when the candidates conflict.
 * CACHE_ANNOTATION_INHERITANCE is a static switch, so the test that turns it off restores it in
 * finally.
 */
package edu.mit.csail.sdg.util.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map.Entry;

import org.junit.Test;

public class AnnotationsTest {
  /**
   * RUNTIME retention is what lets reflection see Colour at all.
   */
  @Inherited
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Colour {
    String value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @interface Plain {
  }

  @Colour("red") interface Red {}
  @Colour("blue") interface Blue {}
  static class RedThing implements Red {}
  @Colour("red") static class Crimson extends RedThing {}
  static class Purple implements Red, Blue {}
  @Plain static class Marked {}
  static class Unmarked extends Marked {}

  private static String colour(ClassAnnotationMap<Colour> map) {
    return Annotations.resolveToExclusive(map).value();
  }

  @Test
  public void lookupThroughInterfaces() {
    ClassAnnotationMap<Colour> map = Annotations.getAnnotation(RedThing.class, Colour.class);
    // The two entries are Red's red and Object's standard plain, since RedThing declares no Colour
    // of its own.
    assertEquals(2, map.size());
    // The explicit red wins over the standard plain.
    assertEquals("red", colour(map));
    assertTrue(Annotations.isAnnotationPresent(Purple.class, Colour.class));
    // An annotation without @Inherited is looked up on the class alone.
    assertTrue(Annotations.isAnnotationPresent(Marked.class, Plain.class));
    assertFalse(Annotations.isAnnotationPresent(Unmarked.class, Plain.class));
  }

  @Test
  public void cacheAndNoCacheAgree() {
    String cached = colour(Annotations.getAnnotation(RedThing.class, Colour.class));
    assertEquals(cached, colour(Annotations.getAnnotation(RedThing.class, Colour.class)));
    Annotations.CACHE_ANNOTATION_INHERITANCE = false;
    try {
      ClassAnnotationMap<Colour> map = Annotations.getAnnotation(RedThing.class, Colour.class);
      // With caching off, the first entry is keyed by RedThing itself, yet it resolves to the same
      // colour.
      assertEquals(RedThing.class, map.iterator().next().getKey());
      assertEquals(cached, colour(map));
    } finally {
      Annotations.CACHE_ANNOTATION_INHERITANCE = true;
    }
  }

  @Test
  public void proxyClassAndStandardAnnotation() {
    Colour standard = Annotations.getStandardAnnotation(Colour.class);
    assertEquals("plain", standard.value());
    assertSame(standard, Annotations.getDeclaredAnnotation(Object.class, Colour.class));
    assertEquals("red", Annotations.getDeclaredAnnotation(Crimson.class, Colour.class).value());
    assertNull(Annotations.getDeclaredAnnotation(RedThing.class, Colour.class));
    // The proxy carries no Plain, so there is no standard one.
    assertNull(Annotations.getStandardAnnotation(Plain.class));
  }

  @Test
  public void resolve() {
    // Two equal reds, and the standard one, resolve to red; the nearest class wins.
    ClassAnnotationMap<Colour> crimson = Annotations.getAnnotation(Crimson.class, Colour.class);
    assertEquals(3, crimson.size());
    assertEquals("red", colour(crimson));
    assertEquals("red", Annotations.resolveToMostSpecific(crimson).value());
    // The upper bound is the entry of the most general class, here Object's.
    assertEquals(Object.class, Annotations.resolveToUpperBound(crimson).getKey());

    ClassAnnotationMap<Colour> purple = Annotations.getAnnotation(Purple.class, Colour.class);
    ClassAnnotationMap<Colour> unrelated = new ClassAnnotationMap<Colour>();
    unrelated.put(Red.class, Red.class.getAnnotation(Colour.class));
    unrelated.put(Blue.class, Blue.class.getAnnotation(Colour.class));
    // Red and Blue are unrelated interfaces, so neither bounds the other and the result is null.
    assertNull(Annotations.resolveToUpperBound(unrelated));
    // Purple gets red and blue from two interfaces at the same level, so neither exclusive nor
    // most-specific resolution can choose.
    assertThrows(AssertionError.class, () -> Annotations.resolveToExclusive(purple));
    assertThrows(AssertionError.class, () -> Annotations.resolveToMostSpecific(purple));
    // An empty map resolves to null rather than failing.
    assertNull(Annotations.resolveToExclusive(ClassAnnotationMap.<Colour>empty()));
  }

  @Test
  public void explicitlySpecified() {
    Entry<Class<?>, Colour> plain = Annotations.getAnnotation(Object.class, Colour.class).iterator().next();
    Entry<Class<?>, Colour> red = Annotations.getAnnotation(Red.class, Colour.class).iterator().next();
    // The explicit red wins whichever side it is passed on.
    assertSame(red, Annotations.resolveToExplicitlySpecified(plain, red));
    assertSame(red, Annotations.resolveToExplicitlySpecified(red, plain));
  }
}
