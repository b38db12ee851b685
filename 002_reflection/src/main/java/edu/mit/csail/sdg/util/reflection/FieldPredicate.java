package edu.mit.csail.sdg.util.reflection;

import checkers.igj.quals.Immutable;

import java.lang.reflect.Field;
import java.util.Comparator;

@Immutable
public interface FieldPredicate {
  // Given a field, check's to see if it should be included

  /**
   * @return true iff f should be included
   */
  public boolean isInteresting(Field f);

  /**
   * This gives the order in which included fields are presented.
   */
  public Comparator<? super Field> fieldComparator();
}
