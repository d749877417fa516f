/*
 * Declares reading a context and setting an untyped value.
 */
package context;

public interface ContextHolder {

    public abstract Context2 getContext();

    public abstract void setValue(Object value);
}
