/*
 * Stand-in for TLC, the model checker that hosts these values: the interface of every value, with no members here.
 */
package tlc2.value;

public interface IValue {
}
