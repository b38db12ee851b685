/*
 * Stand-in for TLC, the model checker that hosts these values: a permutation of model values, passed through unread.
 */
package tlc2.value;

public interface IMVPerm {
}
