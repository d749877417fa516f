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
                Context2 acc2 = (Context2)p1;
                ContextElement element2 = (ContextElement)p2;
                // Removing the old same-key element first keeps each key at most once in the
                // result.
                Context2 fold = acc2.minusKey(element2.getKey());
                EmptyContext emptyContext = EmptyContext.INSTANCE;
                if(fold == emptyContext) {
                    return element2;
                }
                // 若含 JobKey 对应的元素，把它移到组合结果的最外层。
                JobKey key = JobKey.INSTANCE;
                JobElement job = (JobElement)fold.get(key);
                if(job == null) {
                    return new CombinedContext(fold, element2);
                }
                fold = fold.minusKey(key);
                // Example: merging B into A plus a job element gives ((A, B), job), and merging B
                // into the job element alone gives (B, job).
                Context2 context = (fold == emptyContext) ? new CombinedContext(element2, job) : new CombinedContext((new CombinedContext(fold, element2)), job);
                return context;
            }
        }
    }
}
