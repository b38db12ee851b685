/*
 * Stand-in for TLC, the model checker that hosts these values: the coverage cost model, passed through unread.
 */
package tlc2.tool.coverage;

public interface CostModel {
}
