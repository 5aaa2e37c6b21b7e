package app.auth;

import android.content.ServiceConnection;

/** A connection that ConnectionTracker binds and unbinds without keeping a record. */
public interface ExemptConnection extends ServiceConnection {
}
