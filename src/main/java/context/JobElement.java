/*
 * The element stored under JobKey.INSTANCE.
 */
package context;

public interface JobElement extends ContextElement {
}
