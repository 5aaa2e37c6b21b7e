/*
 * Completer state whose finalize is a last resort when the object is garbage collected: a
 * still-pending future is failed with a CodedException naming tag, and unless completed is true,
 * delegate is completed with null.
 */
package app.future;

import errors.CodedException;

public final class FutureCompleter {

    public boolean completed;
    public ResultFuture delegate;
    public CompleterFuture future;
    public Object tag;

    @Override
    public final void finalize() {
        CompleterFuture future = this.future;
        if (future != null) {
            AbstractFuture abstractFuture = future.delegate;
            if (!abstractFuture.isDone()) {
                StringBuilder sb = new StringBuilder();
                sb.append("The completer object was garbage collected - this future would otherwise never complete. The tag was: ");
                sb.append(this.tag);
                abstractFuture.setException(new CodedException(sb.toString(), 2));
            }
        }
        // Independent of the branch above, so it still runs after cancel has cleared future.
        if (!this.completed) {
            AbstractFuture resultFuture = this.delegate;
            if (resultFuture != null) {
                resultFuture.set(null);
            }
        }
    }
}
