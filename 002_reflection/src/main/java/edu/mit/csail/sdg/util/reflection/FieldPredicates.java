package edu.mit.csail.sdg.util.reflection;

import checkers.igj.quals.Immutable;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Computes and caches, per predicate and class range, the sorted set of reflected fields a
 * predicate accepts, and reads those fields' values from objects.
 */
public class FieldPredicates {

   /**
    * Caching of predicate->(set of fields) may (or may not) make code run faster, but it definitely
    * makes memory use bigger.
    */
   public static final boolean USE_FIELD_PREDICATE_CACHE = true;

   /**
    * Used when a predicate is built without a comparator, and for the shared empty result.
    */
   private static final Comparator<? super Field> DEFAULT_COMPARATOR = FieldNameComparator.INSTANCE;

   @Immutable
   public static abstract class AbstractFieldPredicate implements FieldPredicate {

      public final String name;
      private final Comparator<? super Field> fieldComparator;

      private static final String DEFAULT_NAME = "UnnamedFieldPredicate";

      public AbstractFieldPredicate() {
         this(DEFAULT_NAME, DEFAULT_COMPARATOR);
      }

      public AbstractFieldPredicate(String name) {
         this(name, DEFAULT_COMPARATOR);
      }

      public AbstractFieldPredicate(Comparator<? super Field> c) {
         this(DEFAULT_NAME, c);
      }

      public AbstractFieldPredicate(String name, Comparator<? super Field> c) {
         // Both null and the placeholder name are replaced by the runtime class name, so anonymous
         // predicates still print something distinct.
         if (name == null || DEFAULT_NAME.equals(name)) {
            this.name = this.getClass().getName();
         } else {
            this.name = name;
         }

         if (c != null) {
            this.fieldComparator = c;
         } else {
            this.fieldComparator = DEFAULT_COMPARATOR;
         }
         // Holds after every constructor, because both fields are forced non-null above.
         assert this.repOk();
      }

      public final boolean repOk() {
         return name != null && fieldComparator != null;
      }

      public final String toString() {
         return this.name;
      }

      public final Comparator<? super Field> fieldComparator() {
         return this.fieldComparator;
      }

   }

   public static final FieldPredicate AllInstanceFields =
      new AbstractFieldPredicate("AllInstanceFields") {
         // Accepts every field except synthetic and static ones.
         public boolean isInteresting(Field f) {
            if (f.isSynthetic()) {
               return false;
            }
            if (Modifier.isStatic(f.getModifiers())) {
               return false;
            }
            return true;
         }
      };

   public static final FieldPredicate AllNonTransientInstanceFields =
      new AbstractFieldPredicate("AllNonTransientInstanceFields") {
         public boolean isInteresting(Field f) {
            // Reuses the instance-field rules, so this predicate is always a subset of
            // AllInstanceFields.
            if (!AllInstanceFields.isInteresting(f)) {
               return false;
            }
            if (Modifier.isTransient(f.getModifiers())) {
               return false;
            }
            return true;
         }
      };

   /**
    * Is this type, which comes from a List<X> or Set<X> or whatever, just
    * implicitly assumed to implement Comparable or not?
    * 
    * Really, we have no idea.
    */
   public static boolean isComparable(Type t) {
      // Type variables and wildcards reach the last branch and throw.
      if (t instanceof Class<?>) {
         return isComparable((Class<?>) t);
      } else if (t instanceof GenericArrayType) {
         // should take a real look at this
         return true;
      } else if (t instanceof ParameterizedType) {
         return isComparable(((ParameterizedType) t).getRawType());
      } else {
         System.err.println("not sure what to do here: " + t + "  " + t.getClass());
         for (Type ty : t.getClass().getInterfaces()) {
            System.err.println(ty);
         }
         throw new RuntimeException("not sure what to do here: " + t + "  " + t.getClass());
      }

   }

   public static boolean isComparable(Class<?> cls) {
      // Primitive types count as comparable through their boxed forms.
      if (cls.isPrimitive()) {
         return true;
      }
      // An int[] is not comparable here, because int.class is not assignable to Comparable.
      if (cls.isArray() //arrays of Comparables are Comparable?
          && Comparable.class.isAssignableFrom(cls.getComponentType())) {
         return true;
      }
      if (Comparable.class.isAssignableFrom(cls)) {
         return true;
      }
      return false;
   }

   private static final class CacheKey {
      final FieldPredicate p;
      final Class<?> concreteClass;
      final Class<?> topClass;
      final boolean includeTopClass;

      public CacheKey(FieldPredicate p, Class<?> concreteClass, Class<?> topClass,
                      boolean includeTopClass) {
         this.p = p;
         this.concreteClass = concreteClass;
         this.topClass = topClass;
         this.includeTopClass = includeTopClass;
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result =
            prime * result + (this.concreteClass == null ? 0 : this.concreteClass.hashCode());
         // These are the same constants Boolean.hashCode uses for true and false.
         result = prime * result + (this.includeTopClass ? 1231 : 1237);
         result = prime * result + (this.p == null ? 0 : this.p.hashCode());
         result = prime * result + (this.topClass == null ? 0 : this.topClass.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         // The class is final, so an exact class match is the same as an instanceof test.
         if (this.getClass() != obj.getClass())
            return false;
         CacheKey other = (CacheKey) obj;
         if (this.concreteClass == null) {
            if (other.concreteClass != null)
               return false;
         } else if (!this.concreteClass.equals(other.concreteClass))
            return false;
         if (this.includeTopClass != other.includeTopClass)
            return false;
         if (this.p == null) {
            if (other.p != null)
               return false;
         } else if (!this.p.equals(other.p))
            return false;
         if (this.topClass == null) {
            if (other.topClass != null)
               return false;
         } else if (!this.topClass.equals(other.topClass))
            return false;
         return true;
      }
   }

   private static final Map<CacheKey, SortedSet<Field>> SATISFYING_FIELD_CACHE =
      new HashMap<CacheKey, SortedSet<Field>>();

   public static final SortedSet<Field> satisfyingFields(FieldPredicate p, Class<?> concreteClass,
                                                         Class<?> topClass) {
      return satisfyingFields(p, concreteClass, topClass, true);
   }

   /**
    * Return the sorted set of all fields of all superclasses of given class
    * that satisfy the predicate p.
    * Note that superclasses can declare private fields that are
    * indistinguishable from the subclass declaring fields with the same
    * name....
    * topClass is a superclass of concreteClass for which we need not scan fields.
    * (usually java.lang.Object)
    * 
    * //TODO
    * Primitive fields are bad.  It'd be better to treat them as full
    * transfer objects themselves.
    */
   public static final SortedSet<Field> satisfyingFields(FieldPredicate p, Class<?> concreteClass,
                                                         Class<?> topClass, boolean includeTopClass) {
      //first check for set of fields in cache
      CacheKey cacheKey = null;//too keep the compiler happy
      Class<?> c = concreteClass;

      /* The cache grows without bound. */
      if (!SATISFYING_FIELD_CACHE.isEmpty()) {
         cacheKey = new CacheKey(p, concreteClass, topClass, includeTopClass);
         SortedSet<Field> s = SATISFYING_FIELD_CACHE.get(cacheKey);
         if (s != null)
            return s;
      }

      assert p.fieldComparator() != null : p.toString() + " has no comparator";
      // The TreeSet drops a field that compares equal to one already added. Subclasses are scanned
      // first, so their field is the one kept.
      SortedSet<Field> s = new TreeSet<Field>(p.fieldComparator());
      // This seems wrong if a superclass declares a private field in
      // just the same way as a subclass.
      while ((!c.equals(Object.class))) {
         // topClass stops the walk only when includeTopClass is false. Otherwise the scan goes on
         // up to Object.
         if (!includeTopClass && c.equals(topClass)) {
            /*we good.  we are all done now.  quit the loop*/
            break;
         }
         Field[] fields = c.getDeclaredFields();
         // Order within one class only matters when two fields compare equal. The set's order
         // comes from the comparator.
         for (int i = fields.length - 1; i >= 0; i--) {//loop in reverse order, to make getting subclass versions later easier?
            Field f = fields[i];
            if (p.isInteresting(f)) {
               // Needed so lookupField can read private and protected fields.
               f.setAccessible(true);
               s.add(f);
            }
         }
         c = c.getSuperclass();
         if (c == null) {
            /* interfaces and primitive types have no superclass */
            break;
         }
      }
      /*
       * Make the set immutable before putting into the cache; otherwise the caller might
       * mutate is, and the modified version would get put in the cache.
       */
      SortedSet<Field> result = Collections.unmodifiableSortedSet(new TreeSet<Field>(s));
      if (USE_FIELD_PREDICATE_CACHE) {
         SATISFYING_FIELD_CACHE.put(cacheKey, result);
      }
      return result;
   }

   public static SortedSet<Field> firstPredicateWithSatisfyingFields(FieldPredicate[] preds,
                                                                     Class<?> cls,
                                                                     Class<?> topClass) {

      SortedSet<Field> fields = null;
      for (FieldPredicate p : preds) {
         assert p != null;
         fields = satisfyingFields(p, cls, topClass);
         // satisfyingFields never returns null, so only the size test decides. The first predicate
         // with a non-empty result wins.
         if (fields != null && fields.size() > 0) {
            return fields;
         }
      }
      // When nothing matches, the result is ordered by the default comparator, not by any
      // predicate's comparator.
      return EMPTY_SORTED_FIELD_SET;
   }

   private final static SortedSet<Field> EMPTY_SORTED_FIELD_SET =
      Collections.unmodifiableSortedSet(new TreeSet<Field>(DEFAULT_COMPARATOR));

   /**
    * @see FieldPredicates#fieldValues(SortedSet, Object)
    */
   public static Iterator<?> fieldValues(FieldPredicate p, Object obj, Class<?> topClass) {
      // The runtime class of obj is scanned, so a null obj throws here.
      return fieldValues(satisfyingFields(p, obj.getClass(), topClass), obj);
   }

   /**
    * Return an Iterator containing the values of the given object
    * corresponding to the fields in the given set.
    * 
    * Unfortunately, unlike FieldPredicate#fieldComparator(), the 
    * resulting value stream is not guaranteed to satisfy any interesting
    * properties....
    * 
    * @see FieldPredicates#satisfyingFields(FieldPredicate, Class, Class)
    */
   public static Iterator<?> fieldValues(final SortedSet<Field> fields,
                                         final Object obj) {
      return new Iterator<Object>() {
         private final Iterator<Field> fieldIterator = fields.iterator();

         public boolean hasNext() {
            return fieldIterator.hasNext();
         }

         public Object next() {
            Field f = fieldIterator.next();
            // Values are read when next() is called, so later writes to obj show up during
            // iteration.
            return FieldPredicates.lookupField(obj, f);
         }

         public void remove() {
            throw new UnsupportedOperationException();
         }
      };
   }

   private static Object lookupField(Object obj, Field f) {
      Object val = null;
      try {
         // Throws IllegalArgumentException when obj is not an instance of the field's declaring
         // class. It is rethrown after printing, while the checked access exception is wrapped.
         val = f.get(obj);
      } catch (IllegalArgumentException e) {
         e.printStackTrace();
         throw e;
      } catch (IllegalAccessException e) {
         e.printStackTrace();
         throw new RuntimeException(e);
      }
      return val;
   }

}
