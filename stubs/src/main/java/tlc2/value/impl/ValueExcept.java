/*
 * Stand-in for TLC, the model checker that hosts these values: an EXCEPT clause, passed through unread.
 */
package tlc2.value.impl;

public class ValueExcept {
}
