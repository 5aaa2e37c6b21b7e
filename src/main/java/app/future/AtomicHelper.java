package app.future;

/** The atomic helper AbstractFuture does every compare-and-set and link write through. */
public abstract class AtomicHelper {
    /** Sets future.waiters to update if it is expect. */
    public abstract boolean casWaiters(AbstractFuture future, Waiter expect, Waiter update);

    /** Sets future.listeners to update if it is expect. */
    public abstract boolean casListeners(AbstractFuture future, Listener expect, Listener update);

    /** Sets future.value to update if it is expect. */
    public abstract boolean casValue(AbstractFuture future, Object expect, Object update);

    /** waiter.next = next. */
    public abstract void putNext(Waiter waiter, Waiter next);

    /** waiter.thread = thread. */
    public abstract void putThread(Waiter waiter, Thread thread);
}
