/*
 * Stand-in for TLC, the model checker that hosts these values: the base of every value, with
 * plain defaults. What only a concrete value could answer throws UnsupportedOperationException.
 */
package tlc2.value.impl;

import java.util.List;
import java.util.Random;

import tla2sany.semantic.ExprNode;
import tla2sany.semantic.SemanticNode;

import tlc2.tool.TLCState;
import tlc2.tool.coverage.CostModel;
import tlc2.value.IMVPerm;
import tlc2.value.IValue;
import tlc2.value.IValueOutputStream;

public abstract class Value implements IValue, Cloneable {

    private Object data;
    private CostModel cm;
    private SemanticNode source;

    private UnsupportedOperationException unsupported(String what) {
        return new UnsupportedOperationException(what + " needs a concrete value: " + getClass().getName());
    }

    public Value toFcnRcd() { return null; }

    public Value toRcd() { return null; }

    public Value toTuple() { return null; }

    public Value toSetEnum() { return null; }

    public TLCState toState() { throw unsupported("toState"); }

    public String getNonEnumerableErrorMsg(ExprNode expr) {
        return "Attempted to enumerate a value that is not enumerable: " + getClass().getName();
    }

    public IValue permute(IMVPerm perm) { return this; }

    public boolean isAtom() { return false; }

    public byte getKind() { return 0; }

    public String getKindString() { return "value"; }

    public String getTypeString() { return getClass().getSimpleName(); }

    public String toUnquotedString() { return toString(); }

    public StringBuffer toString(StringBuffer sb, int offset, boolean swap) { throw unsupported("toString"); }

    public long fingerPrint(long fp) { throw unsupported("fingerPrint"); }

    /** Taken from the fingerprint, so values with one fingerprint hash alike. */
    @Override
    public int hashCode() {
        long fp = fingerPrint(0L);
        return (int) (fp ^ (fp >>> 32));
    }

    public boolean member(Value elem) { throw unsupported("member"); }

    public int size() { throw unsupported("size"); }

    public int compareTo(Object obj) { throw unsupported("compareTo"); }

    public boolean isFinite() { throw unsupported("isFinite"); }

    public boolean isDefined() { return true; }

    public boolean isNormalized() { return true; }

    public Value normalize() { return this; }

    public void deepNormalize() { }

    public IValue initialize() { return this; }

    public IValue deepCopy() { return this; }

    public boolean mutates() { return false; }

    public Value takeExcept(ValueExcept ex) { throw unsupported("takeExcept"); }

    public Value takeExcept(ValueExcept[] exs) { throw unsupported("takeExcept"); }

    public void write(IValueOutputStream vos) { throw unsupported("write"); }

    public List<TLCVariable> getTLCVariables(TLCVariable var, Random rand) { throw unsupported("getTLCVariables"); }

    public TLCVariable toTLCVariable(TLCVariable var, Random rand) { throw unsupported("toTLCVariable"); }

    public boolean hasData() { return data != null; }

    public Object getData() { return data; }

    /** @return the data held before */
    public Object setData(Object obj) {
        Object old = data;
        data = obj;
        return old;
    }

    public CostModel getCostModel() { return cm; }

    public IValue setCostModel(CostModel cm) {
        this.cm = cm;
        return this;
    }

    public boolean hasSource() { return source != null; }

    public SemanticNode getSource() { return source; }

    public void setSource(SemanticNode source) { this.source = source; }
}
