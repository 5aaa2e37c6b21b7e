/*
 * A ListenableFuture face for a FutureCompleter that forwards every operation to a DelegateFuture
 * built with this object as its owner. The completer is held only through a WeakReference, so this
 * future never keeps it reachable. If the completer is collected first, its finalize fails the
 * pending delegate. Cancelling from this side detaches the completer instead.
 */
package app.future;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class CompleterFuture implements ListenableFuture {

    public final WeakReference<FutureCompleter> completerRef;

    public final DelegateFuture delegate;

    public CompleterFuture(FutureCompleter completer) {
        this.delegate = new DelegateFuture(this);

        this.completerRef = new WeakReference<>(completer);
    }

    @Override
    public final void addListener(Runnable runnable, Executor executor) {
        this.delegate.addListener(runnable, executor);
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The completer is touched only when the delegate really moved to cancelled, so a repeated
        // cancel or a cancel after completion leaves it alone; clearing its future field makes its
        // later finalize skip the failure step.
        FutureCompleter completer = completerRef.get();
        boolean cancelled = this.delegate.cancel(mayInterruptIfRunning);
        if (cancelled && completer != null) {
            completer.tag = null;
            completer.future = null;
            completer.delegate.set(null);
            return cancelled;
        }

        return cancelled;
    }

    @Override
    public final Object get() throws InterruptedException, java.util.concurrent.ExecutionException {
        return this.delegate.get();
    }

    @Override
    public final boolean isCancelled() {
        // Reads the stored outcome directly: true only when it is a Cancellation instance, not for
        // a normal or failed result.
        Object value = this.delegate.value;
        return (value instanceof Cancellation);
    }

    @Override
    public final boolean isDone() {
        return this.delegate.isDone();
    }

    @Override
    public final String toString() {
        return this.delegate.toString();
    }

    @Override
    public final Object get(long timeout, TimeUnit unit) throws InterruptedException, java.util.concurrent.ExecutionException, TimeoutException {
        return this.delegate.get(timeout, unit);
    }
}
