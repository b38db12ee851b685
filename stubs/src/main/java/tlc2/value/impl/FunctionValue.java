/*
 * Stand-in for TLC, the model checker that hosts these values: a value that TLC applies as a function.
 */
package tlc2.value.impl;

public interface FunctionValue {
    Value apply(Value arg, int control);

    Value apply(Value[] args, int control);

    Value getDomain();

    Value select(Value arg);
}
