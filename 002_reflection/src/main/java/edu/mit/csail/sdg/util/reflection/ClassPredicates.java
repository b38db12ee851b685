package edu.mit.csail.sdg.util.reflection;

import checkers.igj.quals.Immutable;
import checkers.igj.quals.Mutable;

import edu.mit.csail.sdg.util.bits.ThreeBit;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** General utility functions for {@link ClassPredicate}s.
 * 
 * This class contains (at least) the static method for traversing through a
 * class's supertype relation {@link edu.mit.csail.sdg.util.reflection.ClassPredicates#checkPredicateOnSelfAndSuperTypes(Class,ClassPredicate,boolean)}.
 */
public final class ClassPredicates {
  
  private ClassPredicates() {
    // Throwing here also blocks reflective instantiation.
    throw new UnsupportedOperationException();
  }
  /**
   * Checks the supplied predicate on the supplied class and its superclass
   * and super interfaces.  A type for which the pred returns either
   * {@link ThreeBit#TRUE} or {@link ThreeBit#FALSE} has its supertypes
   * skipped; if <tt>findAll</tt> is false the search stops there.
   * 
   * <br><br><b>Assumes Type Hierarchy is Acyclic. </b>  Otherwise, the 
   * traversal may not terminate.
   * <br><br><b>Breadth First Search: </b>Makes sure that the nearest 
   * supertypes are processed.
   * 
   * @return the last known result of the predicate, or false if there
   *         was none.
   */
  public static boolean checkPredicateOnSelfAndSuperTypes(
      Class<?> cls, ClassPredicate<?> pred, boolean findAll) {
    List<Class<?>> initial = Collections.<Class<?>>singletonList(cls);
    boolean result = false;
    
    // Each pass handles one level of supertypes, so nearer types are tested before farther ones.
    // There is no visited set, so a supertype reachable by several paths is tested once per path.
    for (List<Class<?>> newlist, worklist = initial; !worklist.isEmpty(); worklist = newlist) {
      newlist = new LinkedList<Class<?>>();
      for (Class<?> c : worklist) {
        ThreeBit b = pred.holds(c);
        // A known answer stops the climb only on this branch; sibling branches keep going when
        // findAll is true.
        if (ThreeBit.isKnown(b)) {
          result = b.asBoolean();
          if (!findAll) { return result; }
        } else {
          Class<?> s = c.getSuperclass();
          if (s != null) {
            newlist.add(s);
          }
          for (Class<?> i : c.getInterfaces()) {
            newlist.add(i);
          }
        }
      }
    }
    return result;
  }

  /*----- Convenience Methods for checkPredicateOnSelfAndSuperTypes -----*/
  /** Equivalent to {@link #checkPredicateOnSelfAndSuperTypes}
   * with <tt>findAll==true</tt>.
   */
  public static boolean checkPredicateOnSelfAndSuperTypes(Class<?> cls, ClassPredicate<?> pred) {
    return checkPredicateOnSelfAndSuperTypes(cls, pred, true);
  }

  /** Returns a short description of the supplied class.
   * 
   * <br> Contract: the class's getName, and, if local, member or anonymous
   * class, followed by "[extends " plus the extended super class's name (null
   * for an interface) plus
   * "; implements " plus an Arrays.toString of its interfaces + "]"
   */
  public static String classDesc(Class<?> cls) {
    if (cls.isLocalClass() || cls.isMemberClass() || cls.isAnonymousClass()) {
      Class<?> sup = cls.getSuperclass();
      return cls.getName() + "[extends " + (sup == null ? null : sup.getName()) 
      + "; implements "+ Arrays.toString(cls.getInterfaces()) + "]";
    } else {
      return cls.getName();
    }
  }

  /** Determines immutability in an <b>inherit-proof</b> way. 
   * Delegates classes to the 
   * {@link edu.mit.csail.sdg.util.reflection.ClassPredicates#isImmutableClass(Class)},
   * method.
   */
  public static boolean isImmutable(Object obj) {
    // A null obj throws NullPointerException here.
    return isImmutableClass(obj.getClass());
  }
  

  public static boolean isImmutableClass(Class<?> cls) {
    // Mutable is checked first, so it wins when both annotations are found in the hierarchy.
    if (Annotations.isAnnotationPresent(cls, Mutable.class)) { return false; }
    if (Annotations.isAnnotationPresent(cls, Immutable.class)) {
      return true;
    }
    
    if (cls.isEnum()) {
      return true;
    }
    
    if (String.class.isAssignableFrom(cls)) {
      return true;
    }
    
    if (Number.class.isAssignableFrom(cls)) {
      String className = cls.getName();

      // Atomic counters such as AtomicInteger are Numbers but mutable.
      if (className.startsWith("java.util.concurrent")) { return false; }
      if (className.startsWith("java.lang")) { return true; }
      if (className.startsWith("java.math")) { return true; }

      return false; // others are unknown =|
    }

    // local and anonymous classes have no canonical name
    String canonicalName = cls.getCanonicalName();
    if (canonicalName == null) { return false; }

    // Canonical names join nested classes with dots; for example, Collections$EmptyList becomes
    // java.util.Collections.EmptyList.
    if (canonicalName.startsWith("java.util.Collections.Empty")) { return true; }

    if (canonicalName.startsWith("java.util.Collections.Unmodifiable")) { return true; }
    return false;
  }


}
