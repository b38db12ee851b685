package edu.mit.csail.sdg.util.collections;

import java.util.HashMap;
import java.util.Map;

/** A map from two keys, A and B, to a value C. */
public class TernaryMap<A, B, C> {

  private final Map<A, Map<B, C>> map = new HashMap<A, Map<B, C>>();

  /** @return the value stored under (a, b), or null if there is none */
  public C get(Object a, Object b) {
    // Reading never creates an inner map.
    Map<B, C> inner = map.get(a);
    return inner == null ? null : inner.get(b);
  }

  /** @return the value previously stored under (a, b), or null if there was none */
  public C put(A a, B b, C c) {
    Map<B, C> inner = map.get(a);
    if (inner == null) {
      inner = new HashMap<B, C>();
      map.put(a, inner);
    }
    // A stored null value reads the same as no entry at all.
    return inner.put(b, c);
  }
}
