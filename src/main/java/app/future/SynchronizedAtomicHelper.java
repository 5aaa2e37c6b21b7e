/*
 * Supplies the AtomicHelper operations on a future's waiters, listeners and value fields by taking
 * the future's monitor instead of using atomic field updaters. Each cas method compares by
 * reference identity and returns true only when the field still held expect and was replaced;
 * otherwise it writes nothing.
 */
package app.future;

/**
 * Compare-and-set works by locking the future itself, so the compare-and-sets on one future never
 * interleave.
 */
public final class SynchronizedAtomicHelper extends AtomicHelper {
    @Override
    public final boolean casWaiters(AbstractFuture future, Waiter expect, Waiter update) {
        synchronized (future) {
            if (future.waiters == expect) {
                future.waiters = update;
                return true;
            }

            return false;
        }
    }
    @Override
    public final boolean casListeners(AbstractFuture future, Listener expect, Listener update) {
        synchronized (future) {
            // The write happens inside the lock and the return after leaving it, which gives the
            // same outcome as the other two cas methods.
            if (future.listeners != expect) {
                return false;
            }

            future.listeners = update;
        }

        return true;
    }
    @Override
    public final boolean casValue(AbstractFuture future, Object expect, Object update) {
        synchronized (future) {
            if (future.value == expect) {
                future.value = update;
                return true;
            }

            return false;
        }
    }
    /**
     * putNext and putThread assign plain fields without taking a lock.
     */
    @Override
    public final void putNext(
            Waiter waiter,
            Waiter next) {
        waiter.next = next;
    }
    @Override
    public final void putThread(Waiter waiter, Thread thread) {
        waiter.thread = thread;
    }
}
