package app.future;

import android.support.v4.media.session.e_2;

/**
 * Compare-and-set works by locking the future itself, so k, g and i on one future never
 * interleave.
 */
public final class SynchronizedAtomicHelper extends e_2 {
    @Override
    public final boolean k(AbstractFuture future, Waiter expect, Waiter update) {
        synchronized (future) {
            // The match is by reference, not equals().
            if (future.waiters == expect) {
                future.waiters = update;
                return true;
            }

            return false;
        }
    }
    @Override
    public final boolean g(AbstractFuture future, Listener expect, Listener update) {
        synchronized (future) {
            if (future.listeners != expect) {
                return false;
            }

            future.listeners = update;
        }

        return true;
    }
    @Override
    public final boolean i(AbstractFuture future, Object expect, Object update) {
        synchronized (future) {
            if (future.value == expect) {
                future.value = update;
                return true;
            }

            return false;
        }
    }
    /**
     * v and x assign plain fields without taking a lock.
     */
    @Override
    public final void v(
            Waiter waiter,
            Waiter next) {
        waiter.next = next;
    }
    @Override
    public final void x(Waiter waiter, Thread thread) {
        waiter.thread = thread;
    }
}
