package edu.mit.csail.sdg.util.bits;

/** A three-valued answer: true, false, or not known yet. */
public enum ThreeBit {
  TRUE, FALSE, UNKNOWN;

  /** @return true iff b is {@link #TRUE} or {@link #FALSE} */
  public static boolean isKnown(ThreeBit b) {
    // A null b gives false.
    return b == TRUE || b == FALSE;
  }

  /** <b>Precondition:</b> this answer is known. */
  public boolean asBoolean() {
    if (this == UNKNOWN) {
      throw new IllegalStateException("UNKNOWN has no boolean value");
    }
    return this == TRUE;
  }
}
