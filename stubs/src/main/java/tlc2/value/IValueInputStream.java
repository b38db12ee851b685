/*
 * Stand-in for TLC, the model checker that hosts these values: a stream values are read from, passed through unread.
 */
package tlc2.value;

public interface IValueInputStream {
}
