/*
 * Stand-in for TLC, the model checker that hosts these values: a value that has a unique string.
 */
package tlc2.value;

import util.UniqueString;

public interface IStringValue {
    UniqueString getUniqueString();
}
