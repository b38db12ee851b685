/*
 * Stand-in for TLC, the model checker that hosts these values: an expression node of the parsed specification, passed through unread.
 */
package tla2sany.semantic;

public abstract class ExprNode extends SemanticNode {
}
