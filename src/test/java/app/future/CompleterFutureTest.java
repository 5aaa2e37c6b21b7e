/*
 * Tests the FutureCompleter and CompleterFuture pair over a ResultFuture delegate, and the two
 * atomic helpers AbstractFuture can use. The pair helper wires delegate, future and tag by hand.
 * The first test covers three cases: a value set from another thread, a cancellation that clears
 * the completer, and a completer finalized before completion. That last case fails the future with
 * a coded error naming the tag.
 */
package app.future;

import static org.junit.Assert.*;

import errors.CodedException;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class CompleterFutureTest {
    private static FutureCompleter pair(Object tag) {
        FutureCompleter c = new FutureCompleter();
        c.delegate = new ResultFuture();
        c.future = new CompleterFuture(c);
        c.tag = tag;
        return c;
    }

    @Test
    public void completesCancelsAndFailsWhenCollected() throws Exception {
        FutureCompleter c = pair("job");
        CompleterFuture f = c.future;
        List<String> ran = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The direct executor runs the listener on whichever thread completes the future.
        f.addListener(() -> ran.add("a"), Runnable::run);
        assertTrue(f.toString().contains("tag=[job]"));
        // Nothing has set a value yet, so a 1 ms wait times out.
        assertThrows(TimeoutException.class, () -> f.get(1, TimeUnit.MILLISECONDS));
        c.completed = true;
        Executors.newSingleThreadScheduledExecutor().schedule(() -> f.delegate.set("done"), 50, TimeUnit.MILLISECONDS);
        assertEquals("done", f.get());
        // Polls for up to about a second, since the listener runs on the scheduler's thread.
        for (int i = 0; i < 100 && ran.isEmpty(); i++) Thread.sleep(10);
        assertEquals(List.of("a"), ran);
        // A future that already holds a value cannot be cancelled.
        assertFalse(f.cancel(false));
        // With completed set, finalizing leaves the completer's delegate not done.
        c.finalize();
        assertFalse(c.delegate.isDone());

        FutureCompleter c2 = pair("x");
        CompleterFuture f2 = c2.future;
        // Cancelling completes the delegate and clears the completer's future and tag.
        assertTrue(f2.cancel(true) && f2.isCancelled() && c2.delegate.isDone() && c2.future == null && c2.tag == null);
        assertThrows(CancellationException.class, f2::get);

        FutureCompleter c3 = pair("lost");
        c3.finalize();
        // Finalizing a completer that never completed fails the future with code 2 and a message
        // ending in the tag.
        CodedException e = (CodedException) assertThrows(ExecutionException.class, c3.future::get).getCause();
        assertEquals(2, e.code);
        assertTrue(e.getMessage().endsWith("The tag was: lost"));
        assertTrue(c3.delegate.isDone());
    }

    @Test
    public void bothHelpersSwapOnlyFromTheExpectedReference() {
        // The unsafe-backed helper is the one chosen by default in this environment.
        assertTrue(AbstractFuture.ATOMIC_HELPER instanceof UnsafeAtomicHelper);
        for (AtomicHelper h : new AtomicHelper[] {new SynchronizedAtomicHelper(), AbstractFuture.ATOMIC_HELPER}) {
            ResultFuture f = new ResultFuture();
            // Swaps compare by reference: a fresh String equal to v does not match, and a wrong
            // expected value fails.
            assertTrue(!h.casValue(f, "x", "v") && h.casValue(f, null, "v") && !h.casValue(f, new String("v"), "w") && f.isDone());
            Waiter w = new Waiter(null);
            // The second swap from null fails because the waiters field already holds w.
            assertTrue(h.casWaiters(f, null, w) && !h.casWaiters(f, null, w));
        }
    }
}
