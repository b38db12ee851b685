package edu.mit.csail.sdg.util.reflection;

import checkers.igj.quals.Immutable;
import checkers.igj.quals.Mutable;

import edu.mit.csail.sdg.util.bits.ThreeBit;
import edu.mit.csail.sdg.util.collections.TernaryMap;

import java.lang.annotation.Annotation;
import java.lang.annotation.Inherited;
import java.util.Map.Entry;

/** 
 * Retains general annotation information with correct inheritance semantics.  
 * 
 * <p> Annotations are managed through three static Query methods and several 
 * utility methods.
 * 
 * <ol> <li> {@link #getStandardAnnotation(Class)} returns the instance
 * of a particular annotation type found on <tt>Object</tt>, or null
 * if there is none.
 * 
 * <li> {@link #getAnnotation(Class, Class)} returns a mapping from classes to
 * annotation instances that specific to the given class and its supertypes.
 * 
 * <li> {@link #isAnnotationPresent(Class, Class)} returns whether a class's
 * annotation mapping is non-empty.
 * 
 * </ol>
 * 
 * Inheritance rules are:
 *
 * <ol> <li>Annotations are inherited from superclasses and super
 * interfaces.
 *
 * <li>A type may not inherit multiple concrete annotations, unless they are the 
 * same annotation type and are equivalent.
 *
 * <li>Annotation types are associated with a standard instance.  This instance
 * represents what the most entities would be described with according to the 
 * annotation creator.
 *
 * <li>When multiple colliding annotations are inherited, if any of the colliding
 * annotations are the standard instance, the remaining annotation is overriding.
 *
 * </ol>
 */
public class Annotations
{
  /** If true then annotation inheritance information is cached (*crazy*
   * memory/speed trade-offs).  Defaults to true;
   */
  public static boolean CACHE_ANNOTATION_INHERITANCE = true;

  /** Prefixes class name.  This is used by {@link #getProxyClass} to get a
   * proxy class to get an annotation from (if the source class doesn't carry
   * the annotation. */
  private final static String PROXY_CLASS_PACKAGE_PREFIX = "spec.";

  //===========================================================================
  //===== <Annotation Meta Data> =============================================
  //===========================================================================

  /* Mutability annotations are inherited, but they are not marked with
   * an @Inherited annotation. This predicate treats both the annotations
   * marked with @Inherited and the mutability annotations as inherited.
   *
   * @param annod
   *          annotation type in question
   * @return <tt>true</tt> iff <tt>annod</tt> has <tt>@Inherited</tt> or is a
   *         mutability annotation; <tt>false</tt> if <tt>annod</tt> is
   *         <tt>null</tt>
   */
  public static boolean isInherited(Class<? extends Annotation> annod) {
    if (annod == null) {
      return false;
    }
    if (annod.isAnnotationPresent(Inherited.class)) {
      return true;
    }
    // Mutable and Immutable carry no @Inherited meta-annotation, so they are listed here by hand
    // to get inherited treatment.
    if (annod.equals(Mutable.class)) {
      return true;
    }
    if (annod.equals(Immutable.class)) {
      return true;
    }
    return false;
  }
  //===========================================================================
  //===== </Annotation Meta Data> ============================================
  //===========================================================================

  /**  Tri-map on Annotation Class, Class, and finally annotation instance.
   *  
   *  This table caches results when inheritance is cached.
   */
  public static final TernaryMap<Class<Annotation>,Class<?>,ClassAnnotationMap<Annotation>> ANNOTATION_CACHE2
    = new TernaryMap<Class<Annotation>,Class<?>,ClassAnnotationMap<Annotation>>();

  /** Returns <tt>true</tt> iff element is annotated with <tt>anno</tt>
   * or explicitly specified with annotation instances annotated with anno.
   * 
   * @param anno - the annotation to search for
   * 
   * @return true iff element has a regular annotation of type <tt>anno</tt>
   * or explicitly specified with annotation instances annotated with anno.*/
  public static <A extends Annotation> boolean isAnnotationPresent(Class<?> cls, Class<A> anno) {
    ClassAnnotationMap<A> map = getAnnotation(cls, anno);
    // Null is checked too, but getAnnotation as shown never returns null.
    return (map != null && (map.size() != 0));
  }
  
  /** Gets the annotation of the given type declared directly on the class,
   * or, failing that, on its proxy class.  The returned annotation will never
   * be one that was inherited (only the supplied class is examined).
   * 
   * <br><br><b>Warning:</b> This method should only be used for meta
   * annotations or single-source annotations.
   * 
   * @return the cls-declared annotation of type <tt>annotationType</tt> or
   *         <tt>null</tt> if none is declared for <tt>cls</tt> .
   */
  public static <A extends Annotation> A getDeclaredAnnotation(Class<?> cls, Class<A> annotationType) {
    // Only cls's own annotations are examined here, so an annotation that cls would inherit under
    // Java's @Inherited rules is never returned.
    Annotation[] annotations = cls.getDeclaredAnnotations();
    A specificResult = selectMatchingAnnotation(annotations, annotationType);
    if (specificResult != null) {
      return specificResult;
    }
    
    // The proxy class is consulted only when cls itself declares no matching annotation.
    Class<?> proxy = getProxyClass(cls);
    if (proxy == null) {
      return null;
    }
    return selectMatchingAnnotation(proxy.getDeclaredAnnotations(), annotationType);
  }
 
  private static <A extends Annotation> A selectMatchingAnnotation(Annotation[] annotations, Class<A> annotationType) {
    for(int i = 0; i < annotations.length; i++) {
      Annotation annotation = annotations[i];
      if (annotation.annotationType().equals(annotationType)) {
        @SuppressWarnings("unchecked") A returnA = (A)annotation;
        return returnA;
      }
    }
    return null;
  }
  
  private static Class<?> getProxyClass(Class<?> cls) {
    try {
      // For java.lang.Object the proxy looked up is "spec.java.lang.Object".
      String proxyName = PROXY_CLASS_PACKAGE_PREFIX + cls.getName();
      return Class.forName(proxyName);
    } catch (Exception e) {
      return null;
    }
  }
    
  /** Returns the standard annotation to be used, which is the annotation
   * of the given type found for <tt>Object</tt>.
   * 
   * @return the standard annotation to be used, or null if there is none. */
  public static <A extends Annotation> A getStandardAnnotation(Class<A> acls) {
    // Object has no supertypes, so the traversal visits only Object and its proxy, giving at most
    // one entry.
    ClassAnnotationMap<A> map = getAnnotation(Object.class, acls);
    assert map.size() <= 1 : "map for " + acls.getCanonicalName()+" should be size 0 or 1.  " + map.toString();
    
    if (map.size() == 0) { return null; }
    return map.iterator().next().getValue();
  }

  /** Returns a map from class object in {Cls} unionCls, such that each
   * Class C key, K, maps to an annotation instance V, where V is the result
   * of the call <code>K.getAnnotation(acls)</code> or an explicitly specified 
   * annotation on the class <code>K</code> which carries the annotation.
   * 
   * @return a non-null map to the annotations on cls.
   */
  public static <A extends Annotation> ClassAnnotationMap<A> getAnnotation(Class<?> cls, Class<A> acls) {
    // Non-inherited annotations skip traversal and caching entirely, and their proxy classes are
    // never consulted.
    if (!isInherited(acls)) {
      final A anno = cls.getAnnotation(acls);

      ClassAnnotationMap<A> result;
      if (anno == null) {
        result = ClassAnnotationMap.empty();
      } else {
        result = ClassAnnotationMap.singleton(cls, anno);
      }
      return result;
    }

    ClassPredicate<A> pred;
    if (!CACHE_ANNOTATION_INHERITANCE) {
      ClassPredicate<A> reflectivePred = new ClassPredicate<A>() {
        // Each class that carries the annotation overwrites this field, so the last one found in
        // breadth-first order wins.
        @SuppressWarnings("hiding") private A result = null;

        public ThreeBit holds(Class<?> c) {
          // This uses Java's own lookup, so @Inherited annotations from superclasses count, but
          // proxy classes do not.
          if (c.isAnnotationPresent(acls)) {
            result = c.getAnnotation(acls);
            return ThreeBit.TRUE;
          }
          return ThreeBit.UNKNOWN;
        }

        public boolean repOk() {
          return true;
        }

        public ClassAnnotationMap<A> results() {
          @SuppressWarnings("hiding") final ClassAnnotationMap<A> results;
          if (result == null) {
            results = ClassAnnotationMap.empty();
          } else {
            // The single entry is keyed under the queried class, whichever type actually carried
            // the annotation.
            results = ClassAnnotationMap.singleton(cls, result);
          }
          return results;
        }
      };
      pred = reflectivePred;
    } else {
      // The cache is keyed by (annotation type, class), and each finished query stores its own
      // answer there.
      ClassPredicate<A> cachingPred = new ClassPredicate<A>() {
        private final ClassAnnotationMap<A> results = new ClassAnnotationMap<A>();

        public ThreeBit holds(Class<?> c) {
          @SuppressWarnings("unchecked")
          ClassAnnotationMap<A> cachedA = (ClassAnnotationMap<A>) (ClassAnnotationMap<?>) Annotations.ANNOTATION_CACHE2.get(acls, c);

          // A miss records any declared annotation but still answers UNKNOWN, so supertypes keep
          // being searched.
          if (cachedA == null) {
            A rawA = getDeclaredAnnotation(c, acls);

            if (rawA == null) {
              return ThreeBit.UNKNOWN;
            }
            results.put(c, rawA);
            return ThreeBit.UNKNOWN;
          } else if (cachedA.size() == 0) {
            // A cached empty answer means nothing is found above c, so the branch stops with
            // FALSE.
            return ThreeBit.FALSE;
          } else {
            // Union size bounds the merged size; overlapping keys can only make it smaller.
            int expectedUnionSize = results.size() + cachedA.size();
            results.putAll(cachedA);
            assert results.size() <= expectedUnionSize : "results: " + results + " cachedA: "
                + cachedA;
            // A cached non-empty answer already covers c's supertypes, so TRUE stops going further
            // up this branch.
            return ThreeBit.TRUE;
          }
        }

        public boolean repOk() {
          return true;
        }

        @SuppressWarnings("unchecked")
        public ClassAnnotationMap<A> results() {
          final ClassAnnotationMap<A> r = results.unmodifiableView();
          // Publishing happens here, so results() must be called only after traversal has
          // finished. An empty map is cached as well, so later queries that reach cls answer
          // FALSE.
          Annotations.ANNOTATION_CACHE2.put((Class<Annotation>) (Class<?>) acls, cls, (ClassAnnotationMap<Annotation>) (ClassAnnotationMap<?>) r);
          return r;
        }
      };
      pred = cachingPred;
    }

    // findAll is true, so every branch of the hierarchy is searched, not just the first hit.
    ClassPredicates.checkPredicateOnSelfAndSuperTypes(cls, pred);

    return pred.results();
  }

  /** Resolves a set of annotation to an explictly specified annotation.
   * 
   * <p> Algorithm assumes that if x and y are annotation instances with the
   * same type, then <tt>x==y</tt> (only true for case of instances from the
   * same annotation creator).  If they are annotations from different
   * annotation creators, they should ideally be structurally the same.</p>
   * 
   * @param results
   * @return if results is empty, null; if the cardinality of results is
   *         1, returns the first element; if the cardinality is non-trivial
   *         and all the annotation(s) are the same or of a standard
   *         annotation type, then the single explicitly specified annotation
   *         is returned; otherwise a NullPointerException is thrown.*/
  public static <A extends Annotation> A resolveToExclusive(ClassAnnotationMap<A> results) {
    switch (results.size()) {
    case 0:
      return null;
    case 1:
      return results.iterator().next().getValue();
    default:
      // The first entry starts as the winner and is merged pairwise with every other entry.
      Entry<Class<?>, A> incumbentEntry = results.iterator().next();

      for (Entry<Class<?>, A> candidateEntry : results) {
        // This skips the incumbent's comparison against itself.
        if (incumbentEntry.equals(candidateEntry)) {
          continue;
        }
        // An unresolved pair throws a NullPointerException. With assertions enabled, the assert in
        // resolveToExplicitlySpecified fails first with the details.
        Entry<Class<?>, A> resolved = resolveToExplicitlySpecified(incumbentEntry, candidateEntry);
        if (resolved == null) {
          // Explicit specification of annotations not resolved! :<
          throw new NullPointerException("turn assertions on for a better error message");
        }
        incumbentEntry = resolved;
      }
      return incumbentEntry.getValue();
    }
  }

  /** <b>(Under)specification:</b> The determined upper bound of the 
   * classes corresponding to the annotations is significant. 
   * 
   *  @return null if results is empty; if the size of results is 1, then the
   *          single member of the results; otherwise, if there is an upper
   *          bound, that is returned. null indicates resolution not possible. 
   */
  public static <A extends Annotation> A resolveToMostSpecific(ClassAnnotationMap<A> results) {
    switch (results.size()) {
    case 0:
      return null;
    case 1:
      return results.iterator().next().getValue();
    default:
      Entry<Class<?>, A> incumbentEntry = results.iterator().next();

      for (Entry<Class<?>, A> candidateEntry : results) {
        // Equal annotation values from different classes never conflict.
        if (incumbentEntry.equals(candidateEntry) || incumbentEntry.getValue().equals(candidateEntry.getValue())) {
          continue;
        }
        Class<?> candidateClass = candidateEntry.getKey();
        Class<?> incumbentClass = incumbentEntry.getKey();

        // If the incumbent is a supertype, the candidate is more specific. For example, with
        // Object and String, String wins.
        if (incumbentClass.isAssignableFrom(candidateClass)) {
          incumbentEntry = candidateEntry;
        } else if (candidateClass.isAssignableFrom(incumbentClass)) {
          // do nothing.
        } else {
          // attempt to resolve specification.
          Entry<Class<?>, A> resolved = resolveToExplicitlySpecified(incumbentEntry, candidateEntry);
          // This is reached only for unrelated classes, which then must agree or involve the
          // standard instance.
          if (resolved == null) {
            // Explicit specification of annotations not resolved! :<
            return null;
          }
          incumbentEntry = resolved;
        }
      }
      return incumbentEntry.getValue();
    }
  }

  /** Helper method that returns the explictly specified annotation from
   * two mappings in the {Cls}x{Anno} index. */
  public static <A extends Annotation> Entry<Class<?>, A> resolveToExplicitlySpecified(
          Entry<Class<?>, A> incumbentEntry, Entry<Class<?>, A> candidateEntry) {
    return resolveToExplicitlySpecified(incumbentEntry, candidateEntry, "");
  }


  /** Helper method that returns the explictly specified annotation from
   * two mappings in the {Cls}x{Anno} index. */
  public static <A extends Annotation> Entry<Class<?>, A> resolveToExplicitlySpecified(
                                          Entry<Class<?>, A> incumbentEntry, 
                                          Entry<Class<?>, A> candidateEntry,
                                          final String clsdesc) {
    A incumbentAnnotation = incumbentEntry.getValue();
    A candidateAnnotation = candidateEntry.getValue();

    @SuppressWarnings("unchecked")
    Class<A> annoType = (Class<A>) incumbentAnnotation.annotationType();

    // This can run an uncached Object lookup per call, unless the result was cached earlier.
    A stdAnnotation = getStandardAnnotation(annoType);

    // The standard instance is matched by identity. A null standard means no instance can yield,
    // so only equality below can resolve.
    if (incumbentAnnotation == stdAnnotation && (stdAnnotation != null)) {
      return candidateEntry;
    }
    if (candidateAnnotation == stdAnnotation && (stdAnnotation != null)) {
      return incumbentEntry;
    }

    // Equal non-standard annotations resolve to the incumbent.
    if (incumbentAnnotation.equals(candidateAnnotation)) {
      return incumbentEntry;
    }
    
    // FIXME : this should be a program error
    assert false : clsdesc + " inconsistent "
      + incumbentAnnotation.annotationType().getSimpleName() + " annotations inherited from "
      + incumbentEntry.getKey().getName() + " and " + candidateEntry.getKey().getName() + "\n" 
      + "[" + incumbentAnnotation + "]" + "\n" 
      + "[" + candidateAnnotation + "]" + "\n" 
      + "[" + stdAnnotation+"]";

    // This is reached only when the assert is disabled. Null tells callers the pair could not be
    // resolved.
    return null;
  }

  /** <b>Precondition:</b> The classes corresponding to the annotations should 
   * exist in a reflexive, antisymmetric, total-order.
   * 
   *  @return null unless the Class-set contained in results exists in an
   *  reflexive, antisymmetric, total-order such that there exists an element
   *  which is an upper bound.  Otherwise, the upper bound.
   */
  public static <A extends Annotation> Entry<Class<?>, A> resolveToUpperBound(ClassAnnotationMap<A> map) {
    if (map == null || (map.size() == 0)) { return null; }
    if (map.size() == 1) {
      return map.iterator().next();
    }

    // This holds the widest class seen so far.
    Entry<Class<?>, A> ub = map.iterator().next();

    for (Entry<Class<?>, A> candidate : map) {
      // A candidate that is a supertype of ub becomes the new bound. For example, with {String,
      // Object, CharSequence}, Object is returned.
      if (candidate.getKey().isAssignableFrom(ub.getKey())) {
        ub = candidate;
      } else if (ub.getKey().isAssignableFrom(candidate.getKey())) {
      } else {
        // Any unrelated pair, such as String and Integer, means no total order, so there is no
        // bound.
        return null;
      }
    }
    return ub;
  }
}
