package app.future;

/** The state behind a CompleterFuture; while pending, toString names its completer's tag. */
public final class DelegateFuture extends AbstractFuture {
    public final CompleterFuture owner;

    public DelegateFuture(CompleterFuture owner) {
        this.owner = owner;
    }

    @Override
    protected String pendingToString() {
        FutureCompleter completer = owner.completerRef.get();
        return completer == null ? "Completer object has been garbage collected, future will fail soon"
                : "tag=[" + completer.tag + "]";
    }
}
