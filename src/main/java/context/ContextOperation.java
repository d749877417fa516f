/*
 * Supplies the two fold steps the context types use, picked by mode: building a comma-separated
 * description, and merging one element into a context.
 */
package context;

import kotlin.jvm.internal.Lambda;

/**
 * context 折叠用的二元操作。
 *
 * <p>mode 0（JOIN_ELEMENTS）：把元素连成字符串，combine(String, ContextElement) -&gt; String。<br>
 * mode 1（COMBINE_CONTEXTS）：combine(Context2, ContextElement) -&gt; Context2：先去掉同 key 的旧元素再加入新元素。</p>
 */
public final class ContextOperation extends Lambda implements Operation {

    public static final ContextOperation JOIN_ELEMENTS   = new ContextOperation(2, 0);
    public static final ContextOperation COMBINE_CONTEXTS = new ContextOperation(2, 1);

    /**
     * 0 selects joining; any other value selects merging.
     */
    public final int mode;

    public ContextOperation(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    @Override public final Object apply(Object p1, Object p2) {
        switch (mode) {
            case 0: {
                String acc = (String)p1;
                ContextElement element = (ContextElement)p2;
                // The first element is written alone and later ones after a comma, e.g. "" then A
                // then B gives "A, B".
                return acc.length() == 0 ? element.toString() : acc + ", " + element;
            }
            default: {
                Context2 acc = (Context2)p1;
                ContextElement element = (ContextElement)p2;
                // Removing the old same-key element first keeps each key at most once in the
                // result.
                Context2 rest = acc.minusKey(element.getKey());
                if(rest == EmptyContext.INSTANCE) {
                    return element;
                }
                // 若含 JobKey 对应的元素，把它移到组合结果的最外层。
                JobElement job = (JobElement)rest.get(JobKey.INSTANCE);
                if(job == null) {
                    return new CombinedContext(rest, element);
                }
                rest = rest.minusKey(JobKey.INSTANCE);
                // Example: merging B into A plus a job element gives ((A, B), job), and merging B
                // into the job element alone gives (B, job).
                return (rest == EmptyContext.INSTANCE) ? new CombinedContext(element, job) : new CombinedContext(new CombinedContext(rest, element), job);
            }
        }
    }
}
