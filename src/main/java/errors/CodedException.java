package errors;

/** An exception with a code: 1 = a future could not be finished, 2 = its completer was collected first. */
public final class CodedException extends Exception {
    public final int code;

    public CodedException(String message, int code) {
        super(message);
        this.code = code;
    }
}
