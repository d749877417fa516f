/*
 * The key of the job element, which combining keeps outermost.
 */
package context;

public final class JobKey implements ContextKey {

    public static final JobKey INSTANCE = new JobKey();

    private JobKey() {}
}
