/*
 * Checks satisfyingFields with the AllInstanceFields predicate: starting at Object gives an empty
 * set, while starting at this test class gives a non-empty one.
 */
package edu.mit.csail.sdg.util.reflection.test;

import edu.mit.csail.sdg.util.reflection.FieldPredicates;

import java.lang.reflect.Field;
import java.util.SortedSet;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.junit.Test;

public class TestFieldPredicates extends TestCase {

   @Test
   public void testObjectHasNoFields() {
      // The scan loop stops as soon as the current class is Object, so starting from Object
      // inspects no class at all.
      SortedSet<Field> s =
         FieldPredicates.satisfyingFields(FieldPredicates.AllInstanceFields, Object.class,
                                          Object.class);
      Assert.assertTrue(s.isEmpty());
   }
   
   @Test
   public void testtHasSomeFields() {
      // This class declares no fields, so any fields found come from the superclasses scanned
      // between it and Object.
      SortedSet<Field> s =
         FieldPredicates.satisfyingFields(FieldPredicates.AllInstanceFields, getClass(),
                                          Object.class);
      Assert.assertFalse(s.isEmpty());
   }
   
}
