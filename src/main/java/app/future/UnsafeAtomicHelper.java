/*
 * Supplies the AtomicHelper operations through caller-supplied AtomicReferenceFieldUpdater
 * instances, one per field: a future's waiters, listeners and value, and a waiter's thread and
 * next link. The cas methods are lock-free compare-and-set, while the put methods use cheaper
 * ordered writes.
 */
package app.future;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class UnsafeAtomicHelper extends AtomicHelper {
    public final AtomicReferenceFieldUpdater<AbstractFuture, Waiter> waitersUpdater;
    public final AtomicReferenceFieldUpdater<Waiter, Waiter> waiterNextUpdater;
    public final AtomicReferenceFieldUpdater<AbstractFuture, Listener> listenersUpdater;
    public final AtomicReferenceFieldUpdater<AbstractFuture, Object> valueUpdater;
    public final AtomicReferenceFieldUpdater<Waiter, Thread> threadUpdater;

    /**
     * Parameters arrive as raw types in the order thread, next, waiters, listeners, value, which
     * differs from the field order, so a caller passing them in field order would bind each
     * updater to the wrong field.
     */
    public UnsafeAtomicHelper(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater waiterNextUpdater,
                              AtomicReferenceFieldUpdater waitersUpdater, AtomicReferenceFieldUpdater listenersUpdater,
                              AtomicReferenceFieldUpdater valueUpdater) {
        this.threadUpdater = threadUpdater;
        this.waiterNextUpdater = waiterNextUpdater;
        this.waitersUpdater = waitersUpdater;
        this.listenersUpdater = listenersUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override
    public final boolean casWaiters(
            AbstractFuture future,
            Waiter expect,
            Waiter update) {
        boolean flag;
        // A failed compareAndSet is retried only while the field still holds expect, so a false
        // result means another thread had already replaced it.
        do {
            flag = waitersUpdater.compareAndSet(future, expect, update);
            if (flag) {
                return true;
            }
        } while (waitersUpdater.get(future) == expect);

        return false;
    }
    @Override
    public final boolean casListeners(AbstractFuture future, Listener expect, Listener update) {
        do {
            boolean flag = listenersUpdater.compareAndSet(future, expect, update);
            if (flag) {
                return true;
            }
        } while (listenersUpdater.get(future) == expect);

        return false;
    }
    @Override
    public final boolean casValue(
            AbstractFuture future,
            Object expect,
            Object update) {
        boolean flag;
        do {
            flag = valueUpdater.compareAndSet(future, expect, update);
            if (flag) {
                return true;
            }
        } while (valueUpdater.get(future) == expect);

        return false;
    }
    @Override
    public final void putNext(Waiter waiter, Waiter next) {
        // lazySet is an ordered write without a full fence: earlier writes are not reordered after
        // it, but other threads may see it later than they would see a volatile write.
        waiterNextUpdater.lazySet(waiter, next);
    }
    @Override
    public final void putThread(Waiter waiter, Thread thread) {
        threadUpdater.lazySet(waiter, thread);
    }
}
