package app.future;

/** A future finished from outside with set / setException. */
public final class ResultFuture extends AbstractFuture {
}
