package edu.mit.csail.sdg.util.reflection;

import java.lang.reflect.Field;
import java.util.Comparator;

/** Orders fields by name alone, so fields of the same name compare equal. */
public final class FieldNameComparator implements Comparator<Field> {

  public static final FieldNameComparator INSTANCE = new FieldNameComparator();

  private FieldNameComparator() {
  }

  /**
   * The declaring class is ignored, so in a sorted set one field hides the others of its name.
   */
  public int compare(Field f1, Field f2) {
    return f1.getName().compareTo(f2.getName());
  }
}
