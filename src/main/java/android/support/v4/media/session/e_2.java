package android.support.v4.media.session;

import app.future.AbstractFuture;
import app.future.Listener;
import app.future.Waiter;

/** The atomic helper app.future.AbstractFuture does every compare-and-set and link write through. */
public abstract class e_2 {
    /** Sets future.waiters to update if it is expect. */
    public abstract boolean k(AbstractFuture future, Waiter expect, Waiter update);

    /** Sets future.listeners to update if it is expect. */
    public abstract boolean g(AbstractFuture future, Listener expect, Listener update);

    /** Sets future.value to update if it is expect. */
    public abstract boolean i(AbstractFuture future, Object expect, Object update);

    /** waiter.next = next. */
    public abstract void v(Waiter waiter, Waiter next);

    /** waiter.thread = thread. */
    public abstract void x(Waiter waiter, Thread thread);
}
