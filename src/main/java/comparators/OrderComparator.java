/*
 * Compares Comparable values in natural order or its reverse depending on order, with two shared
 * instances for the two directions.
 */
package comparators;

import java.util.Comparator;

/**
 * 按自然顺序比较 Comparable 入参的 Comparator：order 0 为升序，其它值为降序；
 * {@link #reversed()} 返回另一个方向的共享实例。
 */
public final class OrderComparator implements Comparator {

    public static final OrderComparator ASCENDING  = new OrderComparator(0);
    public static final OrderComparator DESCENDING = new OrderComparator(1);

    public final int order;

    public OrderComparator(int order) {
        this.order = order;
    }

    @SuppressWarnings("unchecked")
    @Override public final int compare(Object a, Object b) {
        switch (order) {
            case 0: {
                // A non-Comparable argument fails with ClassCastException.
                return ((Comparable<Object>) a).compareTo(b);
            }
            default: {
                // 取反入参顺序 = 降序。
                return ((Comparable<Object>) b).compareTo(a);
            }
        }
    }

    /**
     * Any order other than 0 counts as descending, so such an instance reverses to ASCENDING.
     */
    @Override public final Comparator reversed() {
        switch (order) {
            case 0:  return DESCENDING;
            default: return ASCENDING;
        }
    }
}
