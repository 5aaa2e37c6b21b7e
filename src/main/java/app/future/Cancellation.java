package app.future;

/** The value of a cancelled future. */
final class Cancellation {
    final Throwable cause;

    Cancellation(Throwable cause) {
        this.cause = cause;
    }
}
