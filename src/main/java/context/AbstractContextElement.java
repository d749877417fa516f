/*
 * Base for context entries that are their own one-element context: get and minusKey match only the
 * stored key, and fold applies the operation to this element once.
 */
package context;

import kotlin.jvm.internal.Intrinsics;

/**
 * 以构造时传入的 key 为键的单元素 context。
 */
public abstract class AbstractContextElement implements ContextElement {

    private final ContextKey key;

    public AbstractContextElement(ContextKey key) {
        this.key = key;
    }

    @Override public ContextKey getKey()
    {
        return key;
    }

    @Override public Object fold(Object initial, Operation operation) {
        return operation.apply(initial, this);
    }

    @Override public ContextElement get(ContextKey key) {
        return Intrinsics.areEqual(getKey(), key) ? this : null;
    }

    @Override public Context2 minusKey(ContextKey key) {
        return Intrinsics.areEqual(getKey(), key) ? EmptyContext.INSTANCE : this;
    }

    public Context2 plus(Context2 context) {
        // Adding the empty context returns this; otherwise the argument's elements are folded in
        // starting from this, so an argument element with the same key replaces this one.
        return context == EmptyContext.INSTANCE ? this : (Context2)context.fold(this, ContextOperation.COMBINE_CONTEXTS);
    }
}
