/*
 * Stand-in for the IGJ qualifier checkers.igj.quals.Immutable of an old Checker Framework release,
 * which no served artifact holds. It only marks a type as immutable; the reflection helpers read it
 * at run time.
 */
package checkers.igj.quals;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Immutable {
}
