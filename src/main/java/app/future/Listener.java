package app.future;

import java.util.concurrent.Executor;

/** A task to run on its executor once the future is done, linked to the one added before it. */
public final class Listener {
    static final Listener TOMBSTONE = new Listener(null, null);
    final Runnable task;
    final Executor executor;
    Listener next;

    Listener(Runnable task, Executor executor) {
        this.task = task;
        this.executor = executor;
    }
}
