package edu.mit.csail.sdg.util.reflection;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A mapping from Class to Annotation type A.  Note, an annotation type A is
 * specific to its creator (typically a compiler) and any annotation created
 * by that creator implements A.
 *
 * @invariant class2Annos != null
 */
public final class ClassAnnotationMap<A> implements Iterable<Map.Entry<Class<?>, A>> {
  
  private final Map<Class<?>, A> class2Annos;

  ClassAnnotationMap() {
    // LinkedHashMap keeps entries in insertion order, so iteration follows the order in which
    // types were found.
    this(new LinkedHashMap<Class<?>, A>());
  }

  // Value semantics.
  static <A> ClassAnnotationMap<A> empty() {
    // Empty and singleton maps are immutable, and put on them throws
    // UnsupportedOperationException.
    return new ClassAnnotationMap<A>(Collections.<Class<?>, A> emptyMap());
  }

  static <A> ClassAnnotationMap<A> singleton(Class<?> c, A a) {
    return new ClassAnnotationMap<A>(Collections.<Class<?>, A> singletonMap(c, a));
  }

  ClassAnnotationMap<A> unmodifiableView() {
    // This view reflects later changes to this map's backing store; it is not a copy.
    return new ClassAnnotationMap<A>(Collections.<Class<?>, A> unmodifiableMap(class2Annos));
  }

  // Reference semantics.
  private ClassAnnotationMap(Map<Class<?>, A> class2Annos) {
    // The given map is shared, not copied.
    this.class2Annos = class2Annos;
  }

  
  public int size() {
    return class2Annos.size();
  }

  public Iterator<Map.Entry<Class<?>, A>> iterator() {
    return class2Annos.entrySet().iterator();
  }
  
  void put(Class<?> c, A a) {
    class2Annos.put(c, a);
  }
  
  void putAll(ClassAnnotationMap<A> map) {
    class2Annos.putAll(map.class2Annos);
  }
  
  @Override public boolean equals(Object other) {
    if (other instanceof ClassAnnotationMap<?>) {
      @SuppressWarnings("unchecked")
      ClassAnnotationMap<A> that = (ClassAnnotationMap<A>) other;
      return class2Annos.equals(that.class2Annos);
    } else {
      return false;
    }
  }
  
  @Override public int hashCode() {
    return class2Annos.hashCode();
  }
  
  @Override public String toString() {
    return class2Annos.toString();
  }
}
