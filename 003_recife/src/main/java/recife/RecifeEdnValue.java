/*
 * Wraps an opaque Clojure value as a TLC Value and hands each Value operation to a Clojure
 * function in the recife.class.recife-edn-value namespace. The static Var fields are all interned
 * before the static block loads that namespace, so the functions it defines bind those same Var
 * objects. Each instance method reads its Var at call time through boundFn. When a function is
 * bound, the method calls it with this instance first, followed by the Java arguments; the static
 * factories pass only their arguments. When nothing is bound, the method uses the inherited Value
 * behaviour or, where there is no super call, throws UnsupportedOperationException, and
 * construction itself fails unless edn-init is bound.
 */
package recife;

import clojure.lang.IFn;
import clojure.lang.Numbers;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import tla2sany.semantic.ExprNode;
import tla2sany.semantic.SemanticNode;

import tlc2.tool.TLCState;
import tlc2.tool.coverage.CostModel;
import tlc2.value.IMVPerm;
import tlc2.value.IStringValue;
import tlc2.value.IValue;
import tlc2.value.IValueInputStream;
import tlc2.value.IValueOutputStream;
import tlc2.value.IValueRead;
import tlc2.value.impl.FunctionValue;
import tlc2.value.impl.TLCVariable;
import tlc2.value.impl.Value;
import tlc2.value.impl.ValueExcept;

import util.UniqueString;

/**
 * Dispatch depends only on Var bindings, so defining or redefining an edn- function changes the
 * behaviour of existing and future instances on their next call, with no change to the Java side.
 * getUniqueString, the static factories, apply, getDomain, select, empty and createFrom have no
 * super call and throw whenever their Var is unbound.
 */
public class RecifeEdnValue extends Value implements FunctionValue, IValueRead, IStringValue {

    /**
     * The edn-init function bound here must return an indexable value whose second element becomes
     * state.
     */
    private static final Var  initVar = Var.internPrivate("recife.class.recife-edn-value", "edn-init");

    /**
     * Opaque Clojure data, fixed for the life of the object; no method in this class reads it, and
     * the edn- functions reach it through the instance they are given.
     */
    public final Object state;

    /**
     * Runs edn-init on m_data and keeps only the second element of its result; for example, a
     * result of [[] {:x 1}] gives state {:x 1}.
     */
    public RecifeEdnValue(Object m_data) {
        super();
        // Looked up on every construction, so a redefinition of edn-init applies to instances
        // created afterwards.
        IFn init = boundFn(initVar);
        if (init == null)
            throw new UnsupportedOperationException("recife.class.recife-edn-value/edn-init not defined");
        // Only the raw argument is passed, not this, because state is still unassigned at this
        // point.
        Object result = init.invoke(m_data);
        // Returns [super-constructor-args state]
        RT.nth(result, 0);
        // RT.nth throws if an indexed result has fewer than two elements, so the object is never
        // built with a missing state.
        state = RT.nth(result, 1);
    }

    /**
     * One private Var per overridable operation, named edn- plus the method name; that name is the
     * whole contract with the Clojure side, so a mismatch silently sends the method back to its
     * fallback or exception.
     */
    private static final Var  isAtomVar = Var.internPrivate("recife.class.recife-edn-value","edn-isAtom");
    private static final Var  memberVar = Var.internPrivate("recife.class.recife-edn-value","edn-member");
    private static final Var  setDataVar = Var.internPrivate("recife.class.recife-edn-value","edn-setData");
    private static final Var  toFcnRcdVar = Var.internPrivate("recife.class.recife-edn-value","edn-toFcnRcd");
    private static final Var  getDataVar = Var.internPrivate("recife.class.recife-edn-value","edn-getData");
    private static final Var  normalizeVar = Var.internPrivate("recife.class.recife-edn-value","edn-normalize");
    private static final Var  getKindVar = Var.internPrivate("recife.class.recife-edn-value","edn-getKind");
    private static final Var  getNonEnumerableErrorMsgVar = Var.internPrivate("recife.class.recife-edn-value","edn-getNonEnumerableErrorMsg");
    private static final Var  isNormalizedVar = Var.internPrivate("recife.class.recife-edn-value","edn-isNormalized");
    private static final Var  getUniqueStringVar = Var.internPrivate("recife.class.recife-edn-value","edn-getUniqueString");
    private static final Var  getTypeStringVar = Var.internPrivate("recife.class.recife-edn-value","edn-getTypeString");
    private static final Var  toRcdVar = Var.internPrivate("recife.class.recife-edn-value","edn-toRcd");
    private static final Var  createMapVar = Var.internPrivate("recife.class.recife-edn-value","edn-createMap");
    private static final Var  createStringVar = Var.internPrivate("recife.class.recife-edn-value","edn-createString");
    private static final Var  createIntVar = Var.internPrivate("recife.class.recife-edn-value","edn-createInt");
    private static final Var  toSetEnumVar = Var.internPrivate("recife.class.recife-edn-value","edn-toSetEnum");
    private static final Var  permuteVar = Var.internPrivate("recife.class.recife-edn-value","edn-permute");
    private static final Var  toStringVar = Var.internPrivate("recife.class.recife-edn-value","edn-toString");
    private static final Var  setCostModelVar = Var.internPrivate("recife.class.recife-edn-value","edn-setCostModel");
    private static final Var  applyVar = Var.internPrivate("recife.class.recife-edn-value","edn-apply");
    private static final Var  toTupleVar = Var.internPrivate("recife.class.recife-edn-value","edn-toTuple");
    private static final Var  fingerPrintVar = Var.internPrivate("recife.class.recife-edn-value","edn-fingerPrint");
    private static final Var  toStateVar = Var.internPrivate("recife.class.recife-edn-value","edn-toState");
    private static final Var  hasSourceVar = Var.internPrivate("recife.class.recife-edn-value","edn-hasSource");
    private static final Var  getSourceVar = Var.internPrivate("recife.class.recife-edn-value","edn-getSource");
    private static final Var  getKindStringVar = Var.internPrivate("recife.class.recife-edn-value","edn-getKindString");
    private static final Var  selectVar = Var.internPrivate("recife.class.recife-edn-value","edn-select");
    private static final Var  mutatesVar = Var.internPrivate("recife.class.recife-edn-value","edn-mutates");
    private static final Var  deepNormalizeVar = Var.internPrivate("recife.class.recife-edn-value","edn-deepNormalize");
    private static final Var  emptyVar = Var.internPrivate("recife.class.recife-edn-value","edn-empty");
    private static final Var  initializeVar = Var.internPrivate("recife.class.recife-edn-value","edn-initialize");
    private static final Var  createFromVar = Var.internPrivate("recife.class.recife-edn-value","edn-createFrom");
    private static final Var  hasDataVar = Var.internPrivate("recife.class.recife-edn-value","edn-hasData");
    private static final Var  deepCopyVar = Var.internPrivate("recife.class.recife-edn-value","edn-deepCopy");
    private static final Var  getCostModelVar = Var.internPrivate("recife.class.recife-edn-value","edn-getCostModel");
    private static final Var  getDomainVar = Var.internPrivate("recife.class.recife-edn-value","edn-getDomain");
    private static final Var  cloneVar = Var.internPrivate("recife.class.recife-edn-value","edn-clone");
    private static final Var  isFiniteVar = Var.internPrivate("recife.class.recife-edn-value","edn-isFinite");
    private static final Var  toTLCVariableVar = Var.internPrivate("recife.class.recife-edn-value","edn-toTLCVariable");
    private static final Var  isDefinedVar = Var.internPrivate("recife.class.recife-edn-value","edn-isDefined");
    private static final Var  sizeVar = Var.internPrivate("recife.class.recife-edn-value","edn-size");
    private static final Var  compareToVar = Var.internPrivate("recife.class.recife-edn-value","edn-compareTo");
    private static final Var  takeExceptVar = Var.internPrivate("recife.class.recife-edn-value","edn-takeExcept");
    private static final Var  toUnquotedStringVar = Var.internPrivate("recife.class.recife-edn-value","edn-toUnquotedString");
    private static final Var  writeVar = Var.internPrivate("recife.class.recife-edn-value","edn-write");
    private static final Var  equalsVar = Var.internPrivate("recife.class.recife-edn-value","edn-equals");
    private static final Var  createTupleVar = Var.internPrivate("recife.class.recife-edn-value","edn-createTuple");
    private static final Var  setSourceVar = Var.internPrivate("recife.class.recife-edn-value","edn-setSource");
    private static final Var  getTLCVariablesVar = Var.internPrivate("recife.class.recife-edn-value","edn-getTLCVariables");

    // Overload-specific implementations, tried before the generic one
    private static final Var  applyValueArrayIntVar = Var.internPrivate("recife.class.recife-edn-value","edn-apply-Value<>-int"); // Value[] args, int cnt
    private static final Var  applyValueIntVar = Var.internPrivate("recife.class.recife-edn-value","edn-apply-Value-int"); // Value arg, int cnt
    private static final Var  takeExceptValueExceptVar = Var.internPrivate("recife.class.recife-edn-value","edn-takeExcept-ValueExcept"); // ValueExcept ex
    private static final Var  takeExceptValueExceptArrayVar = Var.internPrivate("recife.class.recife-edn-value","edn-takeExcept-ValueExcept<>"); // ValueExcept[] ex

    static {
        // Loads the Clojure implementation through this class's loader; failing to find or read it
        // surfaces as an error during class initialization, so no instance can exist without it.
        try {
            Util.loadWithClass("/recife/class/recife_edn_value", RecifeEdnValue.class);
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // Function bound to the var, or null when the var is unbound or bound to nil
    private static IFn boundFn(Var var) {
        // A Var bound to something that is not a function raises ClassCastException here instead
        // of falling back.
        return var.isBound() ? (IFn) var.get() : null;
    }

    @Override
    public Value toFcnRcd() {
        // The bound result is cast to Value, so the function must return a TLC Value or a
        // ClassCastException follows; the overrides below all share this lookup-then-fallback
        // shape.
        IFn fn = boundFn(toFcnRcdVar);
        if (fn != null)
            return (Value)fn.invoke(this);
        return super.toFcnRcd();
    }

    @Override
    public String getNonEnumerableErrorMsg(ExprNode expr) {
        IFn fn = boundFn(getNonEnumerableErrorMsgVar);
        if (fn != null)
            return (String)fn.invoke(this, expr);
        return super.getNonEnumerableErrorMsg(expr);
    }

    @Override
    public IValue permute(IMVPerm perm) {
        IFn fn = boundFn(permuteVar);
        if (fn != null)
            return (IValue)fn.invoke(this, perm);
        return super.permute(perm);
    }

    @Override
    public boolean isAtom() {
        IFn fn = boundFn(isAtomVar);
        // The cast requires a real Boolean: nil unboxes to a NullPointerException and any other
        // truthy value fails the cast, unlike Clojure's own truthiness.
        if (fn != null)
            return (Boolean)fn.invoke(this);
        return super.isAtom();
    }

    @Override
    public byte getKind(){
        IFn fn = boundFn(getKindVar);
        if (fn != null)
            return ((Number)fn.invoke(this)).byteValue();
        return super.getKind();
    }

    @Override
    public String getKindString(){
        IFn fn = boundFn(getKindStringVar);
        if (fn != null)
            return (String)fn.invoke(this);
        return super.getKindString();
    }

    public UniqueString getUniqueString() {
        IFn fn = boundFn(getUniqueStringVar);
        if (fn != null)
            return (UniqueString)fn.invoke(this);
        // No inherited fallback exists here, so an unbound Var makes every call fail.
        throw new UnsupportedOperationException("getUniqueString (recife.class.recife-edn-value/edn-getUniqueString not defined?)");
    }

    @Override
    public String getTypeString(){
        IFn fn = boundFn(getTypeStringVar);
        if (fn != null)
            return (String)fn.invoke(this);
        return super.getTypeString();
    }

    @Override
    public Value toRcd() {
        IFn fn = boundFn(toRcdVar);
        if (fn != null)
            return (Value)fn.invoke(this);
        return super.toRcd();
    }

    @Override
    public Value toSetEnum() {
        IFn fn = boundFn(toSetEnumVar);
        if (fn != null)
            return (Value)fn.invoke(this);
        return super.toSetEnum();
    }

    public static Value createMap(Value[] domain, Value[] values, CostModel cm) {
        IFn fn = boundFn(createMapVar);
        // With no instance available, the function receives exactly (domain values cm) and must
        // return a Value.
        if (fn != null)
            return (Value)fn.invoke(domain, values, cm);
        throw new UnsupportedOperationException("createMap (recife.class.recife-edn-value/edn-createMap not defined?)");
    }

    public static Value createInt(int i) {
        IFn fn = boundFn(createIntVar);
        // i is autoboxed to an Integer, not a Long, before the call.
        if (fn != null)
            return (Value)fn.invoke(i);
        throw new UnsupportedOperationException("createInt (recife.class.recife-edn-value/edn-createInt not defined?)");
    }

    public static Value createString(String s) {
        IFn fn = boundFn(createStringVar);
        if (fn != null)
            return (Value)fn.invoke(s);
        throw new UnsupportedOperationException("createString (recife.class.recife-edn-value/edn-createString not defined?)");
    }

    public static Value createTuple(Value[] val, CostModel cm) {
        IFn fn = boundFn(createTupleVar);
        if (fn != null)
            return (Value)fn.invoke(val, cm);
        throw new UnsupportedOperationException("createTuple (recife.class.recife-edn-value/edn-createTuple not defined?)");
    }

    public Value apply(Value arg, int cnt) {
        // The overload-specific Var wins; edn-apply is consulted only when it is unbound, and
        // since both apply overloads can reach it, it must accept either a single Value or a
        // Value[] as its second argument.
        IFn fn = boundFn(applyValueIntVar);
        if (fn == null)
            fn = boundFn(applyVar);
        if (fn != null)
            return (Value)fn.invoke(this, arg, cnt);
        throw new UnsupportedOperationException("apply (recife.class.recife-edn-value/edn-apply not defined?)");
    }

    public Value apply(Value[] args, int cnt) {
        // With only edn-apply bound, this overload and the single-Value one reach the same
        // function, which must tell them apart by the type of args; cnt arrives boxed as an
        // Integer.
        IFn fn = boundFn(applyValueArrayIntVar);
        if (fn == null)
            fn = boundFn(applyVar);
        if (fn != null)
            return (Value)fn.invoke(this, args, cnt);
        throw new UnsupportedOperationException("apply (recife.class.recife-edn-value/edn-apply not defined?)");
    }

    @Override
    public String toUnquotedString() {
        IFn fn = boundFn(toUnquotedStringVar);
        if (fn != null)
            return (String)fn.invoke(this);
        return super.toUnquotedString();
    }

    @Override
    public Value toTuple() {
        IFn fn = boundFn(toTupleVar);
        if (fn != null)
            return (Value)fn.invoke(this);
        return super.toTuple();
    }

    @Override
    public long fingerPrint(long fp) {
        IFn fn = boundFn(fingerPrintVar);
        // fp is boxed with Numbers.num, and any Number the function returns is accepted and
        // converted with longValue.
        if (fn != null)
            return ((Number)fn.invoke(this, Numbers.num(fp))).longValue();
        return super.fingerPrint(fp);
    }

    @Override
    public TLCState toState() {
        IFn fn = boundFn(toStateVar);
        if (fn != null)
            return (TLCState)fn.invoke(this);
        return super.toState();
    }

    public Value getDomain() {
        IFn fn = boundFn(getDomainVar);
        if (fn != null)
            return (Value)fn.invoke(this);
        throw new UnsupportedOperationException("getDomain (recife.class.recife-edn-value/edn-getDomain not defined?)");
    }

    @Override
    public boolean member(Value arg) {
        IFn fn = boundFn(memberVar);
        // The same strict Boolean rule as isAtom applies: nil or a non-Boolean return throws
        // rather than reading as false.
        if (fn != null)
            return (boolean)fn.invoke(this, arg);
        return super.member(arg);
    }

    public Value select(Value arg) {
        IFn fn = boundFn(selectVar);
        if (fn != null)
            return (Value)fn.invoke(this, arg);
        throw new UnsupportedOperationException("select (recife.class.recife-edn-value/edn-select not defined?)");
    }

    public IValueRead empty() {
        IFn fn = boundFn(emptyVar);
        if (fn != null)
            return (IValueRead)fn.invoke(this);
        throw new UnsupportedOperationException("empty (recife.class.recife-edn-value/edn-empty not defined?)");
    }

    /**
     * The receiver comes first and vis second; the function must return an IValue read from the
     * stream.
     */
    public IValue createFrom(IValueInputStream vis) {
        IFn fn = boundFn(createFromVar);
        if (fn != null)
            return (IValue)fn.invoke(this, vis);
        throw new UnsupportedOperationException("createFrom (recife.class.recife-edn-value/edn-createFrom not defined?)");
    }

    @Override
    public IValue initialize() {
        IFn fn = boundFn(initializeVar);
        if (fn != null)
            return (IValue)fn.invoke(this);
        return super.initialize();
    }

    @Override
    public boolean isNormalized() {
        IFn fn = boundFn(isNormalizedVar);
        if (fn != null)
            return (boolean)fn.invoke(this);
        return super.isNormalized();
    }

    @Override
    public void deepNormalize() {
        IFn fn = boundFn(deepNormalizeVar);
        // Any value the function returns is discarded, and the inherited deepNormalize runs only
        // when the Var is unbound, never in addition to it.
        if (fn != null)
            fn.invoke(this);
        else
            super.deepNormalize();
    }

    @Override
    public Value normalize() {
        IFn fn = boundFn(normalizeVar);
        if (fn != null)
            return (Value)fn.invoke(this);
        return super.normalize();
    }

    @Override
    public boolean hasData() {
        IFn fn = boundFn(hasDataVar);
        if (fn != null)
            return (boolean)fn.invoke(this);
        return super.hasData();
    }

    @Override
    public Object getData() {
        IFn fn = boundFn(getDataVar);
        // Returned uncast, so getData yields whatever the function produces, including nil.
        if (fn != null)
            return fn.invoke(this);
        else
            return super.getData();
    }

    @Override
    public Object setData(Object val) {
        // getData and setData consult separate Vars, so binding only one of them leaves the other
        // on inherited behaviour.
        IFn fn = boundFn(setDataVar);
        if (fn != null)
            return fn.invoke(this, val);
        else
            return super.setData(val);
    }

    @Override
    public IValue deepCopy() {
        IFn fn = boundFn(deepCopyVar);
        if (fn != null)
            return (IValue)fn.invoke(this);
        return super.deepCopy();
    }

    @Override
    public CostModel getCostModel() {
        IFn fn = boundFn(getCostModelVar);
        if (fn != null)
            return (CostModel)fn.invoke(this);
        return super.getCostModel();
    }

    @Override
    public IValue setCostModel(CostModel cm) {
        IFn fn = boundFn(setCostModelVar);
        if (fn != null)
            return (IValue)fn.invoke(this, cm);
        return super.setCostModel(cm);
    }

    @Override
    public Object clone() {
        IFn fn = boundFn(cloneVar);
        // The function's result is returned uncast, so it need not be a RecifeEdnValue.
        if (fn != null)
            return fn.invoke(this);
        else
            try {
                // super.clone declares the checked CloneNotSupportedException, wrapped here so
                // this override keeps an unchecked signature.
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
    }

    @Override
    public boolean isFinite() {
        IFn fn = boundFn(isFiniteVar);
        if (fn != null)
            return (boolean)fn.invoke(this);
        return super.isFinite();
    }

    @Override
    public List getTLCVariables(TLCVariable var, Random rand) {
        IFn fn = boundFn(getTLCVariablesVar);
        if (fn != null)
            return (List)fn.invoke(this, var, rand);
        return super.getTLCVariables(var, rand);
    }

    @Override
    public TLCVariable toTLCVariable(TLCVariable var, Random rand) {
        IFn fn = boundFn(toTLCVariableVar);
        if (fn != null)
            return (TLCVariable)fn.invoke(this, var, rand);
        return super.toTLCVariable(var, rand);
    }

    @Override
    public boolean isDefined() {
        IFn fn = boundFn(isDefinedVar);
        if (fn != null)
            return (boolean)fn.invoke(this);
        return super.isDefined();
    }

    @Override
    public int size() {
        IFn fn = boundFn(sizeVar);
        // intValue narrows: a function returning 4294967297 yields 1, so sizes beyond int range
        // wrap around.
        if (fn != null)
            return ((Number)fn.invoke(this)).intValue();
        return super.size();
    }

    @Override
    public int compareTo(Object obj) {
        IFn fn = boundFn(compareToVar);
        // Callers see only the narrowed int, so a returned 4294967296 becomes 0 and reads as
        // equal; results should already lie in int range.
        if (fn != null)
            return ((Number)fn.invoke(this, obj)).intValue();
        return super.compareTo(obj);
    }

    @Override
    public boolean equals(Object obj) {
        IFn fn = boundFn(equalsVar);
        // obj may be null or not a Value at all, so the function must handle both, and it must
        // return a Boolean.
        if (fn != null)
            return (boolean)fn.invoke(this, obj);
        return super.equals(obj);
    }

    @Override
    public void write(IValueOutputStream vos) {
        IFn fn = boundFn(writeVar);
        // The function's return value is ignored; it must write everything to vos itself.
        if (fn != null)
            fn.invoke(this, vos);
        else
            super.write(vos);
    }

    @Override
    public boolean mutates() {
        IFn fn = boundFn(mutatesVar);
        if (fn != null)
            return (boolean)fn.invoke(this);
        return super.mutates();
    }

    @Override
    public Value takeExcept(ValueExcept ex) {
        // Same precedence as apply: the ValueExcept-specific Var first, then edn-takeExcept, which
        // can receive either a ValueExcept or a ValueExcept[]; unlike apply, leaving both unbound
        // falls back to the inherited takeExcept.
        IFn fn = boundFn(takeExceptValueExceptVar);
        if (fn == null)
            fn = boundFn(takeExceptVar);
        if (fn != null)
            return (Value)fn.invoke(this, ex);
        return super.takeExcept(ex);
    }

    @Override
    public Value takeExcept(ValueExcept[] ex) {
        // Array form of the lookup above; a shared edn-takeExcept must distinguish this call by
        // the array type of ex.
        IFn fn = boundFn(takeExceptValueExceptArrayVar);
        if (fn == null)
            fn = boundFn(takeExceptVar);
        if (fn != null)
            return (Value)fn.invoke(this, ex);
        return super.takeExcept(ex);
    }

    @Override
    public StringBuffer toString(StringBuffer sb, int offset, boolean swap){
        IFn fn = boundFn(toStringVar);
        // offset and swap are boxed to Integer and Boolean, and the function must return a
        // StringBuffer, which becomes the result in place of sb.
        if (fn != null)
            return (StringBuffer)fn.invoke(this, sb, offset, swap) ;
        return super.toString(sb, offset, swap);
    }

    @Override
    public SemanticNode getSource(){
        IFn fn = boundFn(getSourceVar);
        if (fn != null)
            return (SemanticNode)fn.invoke(this);
        return super.getSource();
    }

    @Override
    public boolean hasSource(){
        IFn fn = boundFn(hasSourceVar);
        if (fn != null)
            return (boolean)fn.invoke(this);
        return super.hasSource();
    }

    @Override
    public void setSource(SemanticNode source){
        IFn fn = boundFn(setSourceVar);
        // Each source method consults only its own Var, so binding edn-setSource without
        // edn-getSource and edn-hasSource leaves both getters on inherited behaviour.
        if (fn != null)
            fn.invoke(this, source);
        else
            super.setSource(source);
    }
}
