package app.future;

/** A thread parked in AbstractFuture.get, linked to the one pushed before it. */
public final class Waiter {
    static final Waiter TOMBSTONE = new Waiter(null);
    volatile Thread thread;
    volatile Waiter next;

    Waiter(Thread thread) {
        this.thread = thread;
    }
}
