/*
 * Exercises the context types from the README example. Elements combine with plus, are looked up
 * and removed by key, and fold visits them in insertion order. Adding an element whose key is
 * already present drops the older one, and the JobElement stays last.
 */
package context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The README's example, and the rules it rests on. */
public class ContextExampleTest {
    /**
     * Each anonymous subclass instance is a separate key.
     */
    static final ContextKey NAME = new ContextKey() {};
    static final ContextKey USER = new ContextKey() {};

    static class Entry extends AbstractContextElement {
        final String text;
        Entry(ContextKey key, String text) { super(key); this.text = text; }
        @Override public String toString() { return text; }
    }

    static class Job extends Entry implements JobElement {
        Job(String text) { super(JobKey.INSTANCE, text); }
    }

    @Test public void combineLookUpRemoveAndFold() {
        Entry name = new Entry(NAME, "name=player"), user = new Entry(USER, "user=7");
        Context2 both = name.plus(user);
        assertEquals("[name=player, user=7]", both.toString());
        assertSame(user, both.get(USER));
        // Removing one of two elements leaves the remaining element itself, not a one-element
        // combination.
        assertSame(name, both.minusKey(USER));
        assertEquals("name=player|user=7|", both.fold("", (acc, e) -> acc + e.toString() + "|"));
    }

    @Test public void aSameKeyElementReplacesTheOldAndTheJobStaysOutermost() {
        Job job = new Job("job");
        Context2 c = new Entry(NAME, "a").plus(job);
        c = ((CombinedContext) c).plus(new Entry(USER, "u"));
        assertEquals("[a, u, job]", c.toString());
        // Adding NAME again drops "a" and places "b" after u, while job stays at the end.
        c = ((CombinedContext) c).plus(new Entry(NAME, "b"));
        assertEquals("[u, b, job]", c.toString());
        // Removing the only element yields the EmptyContext singleton.
        assertSame(EmptyContext.INSTANCE, new Entry(NAME, "a").minusKey(NAME));
        assertNull(c.minusKey(NAME).get(NAME));
        // Adding the empty context returns the same element unchanged.
        assertSame(job, job.plus(EmptyContext.INSTANCE));
    }
}
