/*
 * Implements a one-shot listenable future without locks. Of set, setException and cancel,
 * whichever first swaps value from null wins, and later calls return false. Waiting threads and
 * listeners are kept on two lock-free stacks. finish swaps each stack for its TOMBSTONE, unparks
 * the waiting threads, then runs the listeners oldest first. A listener added after completion
 * sees the TOMBSTONE and runs at once. Every field change goes through ATOMIC_HELPER, chosen once
 * in the static block.
 */
package app.future;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A future finished once: value goes from null to the result (NULL for null), a Failure or a
 * Cancellation. Waiters park on a stack until then; listeners run once it is done.
 */
public abstract class AbstractFuture implements ListenableFuture {
    /** Makes cancel record a CancellationException as the cause. */
    public static final boolean generateCancellationCauses =
            Boolean.parseBoolean(System.getProperty("guava.concurrent.generate_cancellation_cause", "false"));
    static final AtomicHelper ATOMIC_HELPER;
    /**
     * Marks a null result, since a null value means pending.
     */
    static final Object NULL = new Object();

    static {
        // If any field updater cannot be built, the fallback helper serves every future.
        AtomicHelper helper;
        try {
            helper = new UnsafeAtomicHelper(
                    AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Thread.class, "thread"),
                    AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Waiter.class, "next"),
                    AtomicReferenceFieldUpdater.newUpdater(AbstractFuture.class, Waiter.class, "waiters"),
                    AtomicReferenceFieldUpdater.newUpdater(AbstractFuture.class, Listener.class, "listeners"),
                    AtomicReferenceFieldUpdater.newUpdater(AbstractFuture.class, Object.class, "value"));
        } catch (Throwable t) {
            // Field updaters can be unavailable; locking the future does the same job.
            helper = new SynchronizedAtomicHelper();
        }
        ATOMIC_HELPER = helper;
    }

    /**
     * Null while pending. Afterwards it holds NULL, the result, a Failure or a Cancellation, and
     * finish never changes it again.
     */
    volatile Object value;
    volatile Listener listeners;
    volatile Waiter waiters;

    public boolean set(Object result) {
        return finish(result == null ? NULL : result);
    }

    public boolean setException(Throwable cause) {
        return finish(new Failure(cause));
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The interrupt flag has no effect here. Without the system property, the Cancellation
        // carries a null cause.
        return finish(new Cancellation(generateCancellationCauses ? new CancellationException("Future.cancel() was called.") : null));
    }

    @Override
    public boolean isDone() {
        return value != null;
    }

    @Override
    public boolean isCancelled() {
        return value instanceof Cancellation;
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        return report(await(false, 0));
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // With a timeout of zero or less, await returns null unless the future is already done,
        // which leads to TimeoutException.
        Object v = await(true, unit.toNanos(timeout));
        if (v == null) {
            throw new TimeoutException("Waited " + timeout + " " + unit + " for " + this);
        }
        return report(v);
    }

    @Override
    public void addListener(Runnable task, Executor executor) {
        // Pushes a node with compare-and-set and retries on races. If finish has already put
        // TOMBSTONE there, the task is handed to its executor straight away.
        Listener old = listeners;
        if (old != Listener.TOMBSTONE) {
            Listener node = new Listener(task, executor);
            do {
                node.next = old;
                if (ATOMIC_HELPER.casListeners(this, old, node)) {
                    return;
                }
                old = listeners;
            } while (old != Listener.TOMBSTONE);
        }
        execute(task, executor);
    }

    /** Shown in toString while pending. */
    protected String pendingToString() {
        return null;
    }

    @Override
    public String toString() {
        Object v = value;
        String status = v == null ? "PENDING, info=[" + pendingToString() + "]"
                : v instanceof Cancellation ? "CANCELLED"
                : v instanceof Failure ? "FAILURE, cause=[" + ((Failure) v).cause + "]"
                : "SUCCESS, result=[" + (v == NULL ? null : v) + "]";
        return super.toString() + "[status=" + status + "]";
    }

    private boolean finish(Object outcome) {
        // Only the first outcome is kept; losing callers change nothing.
        if (!ATOMIC_HELPER.casValue(this, null, outcome)) {
            return false;
        }
        Waiter w;
        // Swapping the stack for TOMBSTONE makes a late await see completion instead of pushing a
        // node that nobody would unpark.
        do {
            w = waiters;
        } while (!ATOMIC_HELPER.casWaiters(this, w, Waiter.TOMBSTONE));
        for (; w != null; w = w.next) {
            Thread t = w.thread;
            // Waiters that timed out or were interrupted have already cleared their thread and are
            // skipped.
            if (t != null) {
                ATOMIC_HELPER.putThread(w, null);
                LockSupport.unpark(t);
            }
        }
        Listener l;
        do {
            l = listeners;
        } while (!ATOMIC_HELPER.casListeners(this, l, Listener.TOMBSTONE));
        // The stack holds the newest first; run them in the order they were added.
        Listener ordered = null;
        // Reverses the stack. For listeners added A, B, C the stack is C→B→A, and the reversal
        // yields A→B→C.
        while (l != null) {
            Listener next = l.next;
            l.next = ordered;
            ordered = l;
            l = next;
        }
        for (; ordered != null; ordered = ordered.next) {
            execute(ordered.task, ordered.executor);
        }
        return true;
    }

    /** The outcome, or null when timed and nanos passed first. */
    private Object await(boolean timed, long nanos) throws InterruptedException {
        // Checks and clears the interrupt status before any waiting.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        // Untimed calls never read end.
        long end = System.nanoTime() + nanos;
        Object v = value;
        Waiter old = waiters;
        // If the future is already done or its stack is tombstoned, there is no waiting and value
        // is returned as is.
        if (v == null && old != Waiter.TOMBSTONE) {
            Waiter node = new Waiter(Thread.currentThread());
            do {
                ATOMIC_HELPER.putNext(node, old);
                if (ATOMIC_HELPER.casWaiters(this, old, node)) {
                    // Loops because park can return spuriously; only a non-null value ends the
                    // loop.
                    while ((v = value) == null) {
                        long left = end - System.nanoTime();
                        if (timed && left <= 0) {
                            // Clearing thread tells finish not to unpark this node, which stays
                            // linked until finish drops the stack.
                            ATOMIC_HELPER.putThread(node, null);
                            return value;
                        }
                        if (timed) {
                            LockSupport.parkNanos(this, left);
                        } else {
                            LockSupport.park(this);
                        }
                        // An interrupt while parked ends the wait with InterruptedException and
                        // leaves the flag cleared.
                        if (Thread.interrupted()) {
                            ATOMIC_HELPER.putThread(node, null);
                            throw new InterruptedException();
                        }
                    }
                    return v;
                }
                // The compare-and-set lost to another push or to finish. Retries with the new head
                // unless that head is TOMBSTONE.
                old = waiters;
            } while (old != Waiter.TOMBSTONE);
        }
        // Reached when the future was already done or finish had tombstoned the stack, and in both
        // cases value is set.
        return value;
    }

    private static Object report(Object v) throws ExecutionException {
        if (v instanceof Cancellation) {
            // CancellationException has no cause constructor, so initCause attaches the recorded
            // cause, which may be null.
            throw (CancellationException) new CancellationException("Task was cancelled.").initCause(((Cancellation) v).cause);
        }
        if (v instanceof Failure) {
            throw new ExecutionException(((Failure) v).cause);
        }
        // Turns the NULL marker back into null.
        return v == NULL ? null : v;
    }

    private static void execute(Runnable task, Executor executor) {
        try {
            // A throwing executor is only logged, so finish still hands off the remaining
            // listeners.
            executor.execute(task);
        } catch (RuntimeException e) {
            Logger.getLogger(AbstractFuture.class.getName()).log(Level.SEVERE,
                    "RuntimeException while executing runnable " + task + " with executor " + executor, e);
        }
    }
}
