/*
 * A two-argument step of a context fold: apply(accumulator, element) gives the next accumulator.
 */
package context;

public interface Operation {

    public Object apply(Object p1, Object p2);
}
