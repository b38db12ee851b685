/*
 * Stand-in for TLC, the model checker that hosts these values: a value that can be read back from a stream.
 */
package tlc2.value;

public interface IValueRead {
    IValue createFrom(IValueInputStream vis);

    IValueRead empty();
}
