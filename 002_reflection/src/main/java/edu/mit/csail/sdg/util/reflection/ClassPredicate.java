package edu.mit.csail.sdg.util.reflection;

import checkers.igj.quals.Mutable;

import edu.mit.csail.sdg.util.bits.ThreeBit;

/** Tests a <tt>boolean</tt> precondition on a class instance.
 * 
 * @param <R> the return type of {@link #results()}
 *
 */
@Mutable
public interface ClassPredicate<R> {
   /** <ol>
    * <li> Returns {@code TRUE} iff this predicate holds.
    * <li> Returns {@code FALSE} iff this predicate does not hold.
    * <li> Returns {@code UNKNOWN} if a superclass/interface reference can be
    *      safely followed.
    * </ol>
    */
  ThreeBit holds(Class<?> c);
  
  /**
   * @return the set of results thus far
   */
  ClassAnnotationMap<R> results();
}
