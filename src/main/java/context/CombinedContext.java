/*
 * A context of two or more elements: the left context plus one element, the element being the
 * newest. Lookups and removals walk from the element to the left.
 */
package context;

import java.io.Serializable;

public final class CombinedContext implements Context2, Serializable {

    private final Context2 left;
    private final ContextElement element;

    public CombinedContext(Context2 left, ContextElement element) {
        this.left = left;
        this.element = element;
    }

    @Override public Object fold(Object initial, Operation operation) {
        return operation.apply(left.fold(initial, operation), element);
    }

    @Override public ContextElement get(ContextKey key) {
        ContextElement found = element.get(key);
        return found != null ? found : left.get(key);
    }

    @Override public Context2 minusKey(ContextKey key) {
        if (element.get(key) != null) return left;
        Context2 newLeft = left.minusKey(key);
        if (newLeft == left) return this;
        return newLeft == EmptyContext.INSTANCE ? element : new CombinedContext(newLeft, element);
    }

    public Context2 plus(Context2 context) {
        return context == EmptyContext.INSTANCE ? this : (Context2)context.fold(this, ContextOperation.COMBINE_CONTEXTS);
    }

    @Override public String toString() {
        return "[" + fold("", ContextOperation.JOIN_ELEMENTS) + "]";
    }
}
