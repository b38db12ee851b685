/*
 * Stand-in for TLC, the model checker that hosts these values: a state of the checked system, passed through unread.
 */
package tlc2.tool;

public abstract class TLCState {
}
