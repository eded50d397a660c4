/*
 * Per-thread stack of close contexts: create pushes a new one linked to the current one, close
 * pops back to it, and get reads the top.
 */
package kd.bos.ext.fi.operation.closeperiod;

/**
 * 结账过程的线程上下文：标记当前是否在事务内执行校验。create 绑定到当前线程，close 解除。
 */
public class ClosePeriodContext implements AutoCloseable {

    private static final ThreadLocal<ClosePeriodContext> CURRENT = new ThreadLocal<>();

    private final ClosePeriodContext previous;
    private boolean validateInTX;

    private ClosePeriodContext(ClosePeriodContext previous) {
        this.previous = previous;
    }

    public static ClosePeriodContext create() {
        ClosePeriodContext context = new ClosePeriodContext(CURRENT.get());
        CURRENT.set(context);
        return context;
    }

    /** The context bound to this thread, or null. */
    public static ClosePeriodContext get() {
        return CURRENT.get();
    }

    public boolean isValidateInTX() {
        return validateInTX;
    }

    public void setValidateInTX(boolean validateInTX) {
        this.validateInTX = validateInTX;
    }

    /** Binds the context that was bound before this one was created. */
    @Override
    public void close() {
        if (previous == null) {
            // Removing rather than setting null leaves nothing behind on a pooled thread.
            CURRENT.remove();
        } else {
            // Contexts must close in reverse order of creation, as nested try-with-resources do;
            // closing an outer one first lets the inner close rebind the outer, already closed
            // context.
            CURRENT.set(previous);
        }
    }
}
