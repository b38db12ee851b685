package edu.mit.csail.sdg.util.reflection;

import checkers.igj.quals.Immutable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Comparator;

@Immutable
public abstract class FieldComparator implements Comparator<Field> {

  final Class<? extends Annotation> annotationClass;

  public FieldComparator(Class<? extends Annotation> annotationClass) {
    super();
    this.annotationClass = annotationClass;
  }

  // Make sure a field has the useful annotation and call an abstract function
  // that compares the annotation
  // reduce field comparison into annotation comparison
  public int compare(Field f1, Field f2) {
    // A field without the annotation cannot be ordered, so it throws instead of guessing.
    Annotation a1 = f1.getAnnotation(annotationClass);
    if (a1 == null) { throw new NullPointerException(
        "field doesn't have the " + annotationClass.getName() + " annotation: " + f1.getName()); }

    Annotation a2 = f2.getAnnotation(annotationClass);
    if (a2 == null) { throw new NullPointerException(
        "field doesn't have the " + annotationClass.getName() + " annotation: " + f2.getName()); }

    int i1 = getIndex(a1);
    int i2 = getIndex(a2);

    // Distinct fields must have distinct indexes, so the order is total. The same field compares
    // equal.
    if ((i1 == i2) && (!f1.equals(f2))) { // We should never have two annotatons
                                          // with the same index.
      throw new RuntimeException("Two fields have the same index: " + f1.getName() + " and "
          + f2.getName());
    }
    // equal fields yield 0

    return i1 - i2;
  }

  // given the correct annotation, an implementation retrieves the actual index
  /**
   * <b>Precondition:</b> <tt>a is a correct Annotation</tt>
   * 
   */
  protected abstract int getIndex(Annotation a);
}
