/*
 * Stand-in for TLC, the model checker that hosts these values: a variable of TLC's random simulation, passed through unread.
 */
package tlc2.value.impl;

public class TLCVariable {
}
