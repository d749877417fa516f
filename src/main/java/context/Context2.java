/*
 * Declares the operations every context offers: folding over elements, lookup by key and removal
 * by key.
 */
package context;

/**
 * 不可变 context：把元素按各自的 key 组织起来。
 * 每个 {@link context.ContextElement} 本身也是一个单元素 context。
 */
public interface Context2 {

    public Object fold(Object initial, Operation operation);

    public ContextElement get(ContextKey key);

    public Context2 minusKey(ContextKey key);
}
