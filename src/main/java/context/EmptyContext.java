/*
 * Acts as the identity context: fold returns the initial value untouched, get finds nothing, and
 * minusKey returns the same instance, so callers can compare with INSTANCE by reference.
 */
package context;

import java.io.Serializable;

/**
 * 不持有任何元素的 {@link Context2}。
 */
public final class EmptyContext implements Context2, Serializable {

    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override public final Object fold(Object initial, Operation operation) {
        return initial;
    }

    @Override public final ContextElement get(ContextKey key) {
        return null;
    }

    @Override public final Context2 minusKey(ContextKey key) {
        return this;
    }

    /**
     * The type holds no state, so its hash is a fixed 0.
     */
    @Override public final int hashCode() {
        return 0;
    }

    /**
     * A deserialized copy resolves to INSTANCE, so reference checks against it still hold.
     */
    private Object readResolve() {
        return INSTANCE;
    }

    @Override public final String toString() {
        return "EmptyCoroutineContext";
    }
}
