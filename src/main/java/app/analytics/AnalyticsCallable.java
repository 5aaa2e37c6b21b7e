/*
 * Wraps one of two reads from the h0_2 client inside a FirebaseAnalytics object as a Callable,
 * chosen by mode. Mode 0 builds r0 with 5 and returns result.o directly. Any other mode builds r0
 * with 6 and returns the Long from zzdm.zza, which may be null. Both pass 120000 to the read.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.h0_2;
import com.google.android.gms.internal.measurement.r0;
import com.google.android.gms.internal.measurement.zzdm;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.Callable;

public final class AnalyticsCallable implements Callable {
    public final int mode;
    public final FirebaseAnalytics analytics;

    public AnalyticsCallable(FirebaseAnalytics analytics, int mode) {
        this.mode = mode;
        this.analytics = analytics;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0: {
                h0_2 client = this.analytics.a;
                // getClass() only makes a null client throw NullPointerException before anything
                // is passed to it.
                client.getClass();
                zzdm result = new zzdm();
                client.b(new r0(client, result, 5));
                return result.o(120000L);
            }
            default: {
                h0_2 client = this.analytics.a;
                client.getClass();
                zzdm result = new zzdm();
                client.b(new r0(client, result, 6));
                return (Long) zzdm.zza(result.m(120000L), Long.class);
            }
        }
    }
}
