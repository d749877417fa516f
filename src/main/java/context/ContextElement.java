/*
 * One entry of a context, which is also a one-element context of its own.
 */
package context;

public interface ContextElement extends Context2 {

    public ContextKey getKey();
}
