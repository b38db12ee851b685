/*
 * Holds three final values with value equality. equals compares each part with Objects.equals, so
 * null parts match null, and hashCode combines the same three parts, so equal triples hash alike.
 */
package edu.mit.csail.sdg.util.collections;

import java.util.Objects;

/** Three values, equal to another triple whose values are equal. */
public final class Triple<A, B, C> {
  public final A a;
  public final B b;
  public final C c;

  public Triple(A a, B b, C c) {
    this.a = a;
    this.b = b;
    this.c = c;
  }

  @Override public boolean equals(Object other) {
    // The wildcard check lets triples with different type arguments but equal parts compare equal.
    if (!(other instanceof Triple<?, ?, ?>)) {
      return false;
    }
    Triple<?, ?, ?> that = (Triple<?, ?, ?>) other;
    return Objects.equals(a, that.a) && Objects.equals(b, that.b) && Objects.equals(c, that.c);
  }

  @Override public int hashCode() {
    return Objects.hash(a, b, c);
  }

  @Override public String toString() {
    return "(" + a + ", " + b + ", " + c + ")";
  }
}
