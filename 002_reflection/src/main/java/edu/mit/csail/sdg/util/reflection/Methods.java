package edu.mit.csail.sdg.util.reflection;

import edu.mit.csail.sdg.util.collections.Triple;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Some useful static methods for Method manipulation
 * 
 */
public final class Methods {

   public static final boolean CACHE_METHOD_LOOKUPS = true;//TODO be smarter

   /**
    * Map class, method name, and method parameters to method
    */
   private static final Map<Triple<Class<?>,String,List<Class<?>>>,Method> METHOD_CACHE =
      Collections.synchronizedMap(new HashMap<Triple<Class<?>,String,List<Class<?>>>,Method>());

   private Methods() {
      throw new UnsupportedOperationException();
   }

   /**
    * Find and return the <b>actual</b> implementation of an instance method
    * within a prospective runtime class.  That is, if the superclass declares
    * the method m but the subclass overrides the method, return the overriding
    * definition.  Maybe this does what java reflection is already supposed to do?
    * 
    * @XXX If a superclass declares a method signature, but the subclass (declared?)
    * does not implement it?
    * 
    */
   public static Method lookupMethod(Class<?> concreteClass, String name, Class<?>[] parameterTypes) {
      List<Class<?>> p;
      // A null array and a zero-length array both become an empty list, so the two lookups build
      // equal lists.
      if (parameterTypes == null) {
         p = Collections.emptyList();
      } else {
         p = Arrays.asList(parameterTypes);
      }

      Triple<Class<?>,String,List<Class<?>>> t =
         new Triple<Class<?>,String,List<Class<?>>>(concreteClass, name, p);

      if (CACHE_METHOD_LOOKUPS) {
         Method m = METHOD_CACHE.get(t);
         if (m != null) {
            return m;
         }
      }

      //XXX should use ClassSniffer or something, to handle 
      // superinterfaces.  (Heck, ClassSniffer should 
      // probably use lookupMethod?)

      Class<?> cls = concreteClass;
      Method m = null;//too keep the compiler happy
      // The first declaration found while climbing from concreteClass wins, so an overriding
      // method hides the one it overrides. Superinterfaces are never searched.
      do {
         try {
            // Reflection treats a null parameterTypes the same as an empty array.
            m = cls.getDeclaredMethod(name, parameterTypes);
         } catch (SecurityException e) {
            System.err.println(e);//XXX log
         } catch (NoSuchMethodException e) {
            //ignore
         }
         cls = cls.getSuperclass();
      } while ((m == null) && (cls != null));

      // Abstract classes and interfaces may lack the method, and then null is returned without
      // asserting.
      if (!Modifier.isAbstract(concreteClass.getModifiers())
          && !Modifier.isInterface(concreteClass.getModifiers())) {
         assert assertionsOff || m != null : ClassPredicates.classDesc(concreteClass)
            + " couldn't find method named " + name + "("
            + (parameterTypes == null ? "" : Arrays.toString(parameterTypes)) + ")";
      }

      if (CACHE_METHOD_LOOKUPS) {
         // A null result is stored too, but the cache reads it as a miss, so a failed lookup
         // repeats the search.
         METHOD_CACHE.put(t, m);
      }
      return m;
   }

   /**
    * Assigned when the class initializes, which happens before any lookupMethod call can read it.
    */
   private static final boolean assertionsOff = !Methods.class.desiredAssertionStatus();

}
