/*
 * Stand-in for TLC, the model checker that hosts these values: a node of the parsed specification, passed through unread.
 */
package tla2sany.semantic;

public abstract class SemanticNode {
}
