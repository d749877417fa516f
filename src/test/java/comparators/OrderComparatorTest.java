/*
 * Checks that OrderComparator.ASCENDING sorts in natural order and that its reversed() sorts in
 * descending order. It also checks that reversing an instance built with 7 returns the shared
 * ASCENDING instance, and that comparing an object that is not Comparable throws
 * ClassCastException.
 */
package comparators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OrderComparatorTest {
    @SuppressWarnings("unchecked")
    @Test public void sortsBothWaysAndReversesToTheSharedInstance() {
        List<String> l = new ArrayList<>(Arrays.asList("b", "c", "a"));
        l.sort(OrderComparator.ASCENDING);
        assertEquals(Arrays.asList("a", "b", "c"), l);
        l.sort(OrderComparator.ASCENDING.reversed());
        assertEquals(Arrays.asList("c", "b", "a"), l);
        // Checked with assertSame: the result must be the very same ASCENDING object, not an equal
        // copy.
        assertSame(OrderComparator.ASCENDING, new OrderComparator(7).reversed());
    }

    @Test(expected = ClassCastException.class)
    public void aNonComparableFails() {
        OrderComparator.ASCENDING.compare(new Object(), "a");
    }
}
