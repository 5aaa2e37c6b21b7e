/*
 * Holds the fixed set of link-parsing errors as shared instances that are thrown by reference.
 */
package app.errors;

/**
 * What ServerConfigParser throws when a server link lacks a part it needs.
 */
public final class ParseErrors extends RuntimeException {
    /**
     * Each constant is built once at class load, so its stack trace shows that load and not the
     * throw site. Callers can compare caught errors by identity.
     */
    public static final ParseErrors INVALID_PROTOCOL = new ParseErrors("Invalid protocol");
    public static final ParseErrors MISSING_USER_INFO = new ParseErrors("Missing user info");
    public static final ParseErrors MISSING_HOST = new ParseErrors("Missing host");
    public static final ParseErrors MISSING_SECURITY = new ParseErrors("Missing security");
    public static final ParseErrors MISSING_SNI = new ParseErrors("Missing sni");
    public static final ParseErrors MISSING_FP = new ParseErrors("Missing fp");
    public static final ParseErrors MISSING_PBK = new ParseErrors("Missing pbk");
    public static final ParseErrors MISSING_SID = new ParseErrors("Missing sid");
    public static final ParseErrors MISSING_TYPE = new ParseErrors("Missing type");
    public static final ParseErrors MISSING_FLOW = new ParseErrors("Missing flow");

    /**
     * The private constructor keeps these constants the only instances.
     */
    private ParseErrors(String message) {
        super(message);
    }
}
