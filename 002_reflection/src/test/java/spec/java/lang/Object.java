package spec.java.lang;

import edu.mit.csail.sdg.util.reflection.AnnotationsTest.Colour;

/** The proxy that carries Object's standard Colour. */
@Colour("plain")
public class Object {
}
