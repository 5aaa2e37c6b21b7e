/*
 * Holds the throwable recorded as a future's failed outcome; the constructor calls getClass on the
 * cause, so a null cause throws NullPointerException.
 */
package app.future;

import errors.CodedException;

public final class Failure {

    public final Throwable cause;

    static {
        new Failure(new CodedException("Failure occurred while trying to finish a future.", 1));
    }

    public Failure(Throwable cause) {
        // Read only to make sure AbstractFuture is initialised
        boolean debug = AbstractFuture.generateCancellationCauses;
        cause.getClass();
        this.cause = cause;
    }
}
