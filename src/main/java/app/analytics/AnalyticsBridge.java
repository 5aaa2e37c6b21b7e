/*
 * Implements the e1_2 interface on top of the one h0_2 client held in measurement. Every method
 * passes a newly built j0_2, r0, l0_2, m0_2, k0_2 or i0_2 object, wrapping the client and the
 * arguments, to client.b. Methods that return a value also create a zzdm holder, put it into that
 * object, and read the answer back with result.m or result.o using a numeric argument that differs
 * per method. Some of them substitute a default when nothing comes back.
 */
package app.analytics;

import E1.e1_2;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.h0_2;
import com.google.android.gms.internal.measurement.i0_2;
import com.google.android.gms.internal.measurement.j0_2;
import com.google.android.gms.internal.measurement.k0_2;
import com.google.android.gms.internal.measurement.l0_2;
import com.google.android.gms.internal.measurement.m0_2;
import com.google.android.gms.internal.measurement.r0;
import com.google.android.gms.internal.measurement.zzdm;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class AnalyticsBridge implements e1_2 {

    /**
     * This is the only state. Each method copies it into a local and builds its object around it.
     * The constructor does not check it for null.
     */
    public final h0_2 measurement;

    public AnalyticsBridge(h0_2 measurement) {
        this.measurement = measurement;
    }

    @Override
    public int c(String s) {
        h0_2 client = this.measurement;
        zzdm result = new zzdm();
        client.b(new j0_2(client, s, result, 2));
        // The value from result.m(10000L) goes through zzdm.zza with Integer.class before the
        // cast. If that yields null, c returns 25 instead of unboxing null, which would throw
        // NullPointerException.
        Integer value = (Integer) zzdm.zza(result.m(10000L), Integer.class);
        if (value == null) {
            return 25;
        }
        return value;
    }

    @Override
    public String d() {
        h0_2 client = this.measurement;
        zzdm result = new zzdm();
        // r0 is built with a different integer in each reader: 0 here, 1 in e, 2 in p, 3 in f and
        // 4 in r.
        client.b(new r0(client, result, 0));
        // Whatever result.o gives is returned as is, with no default applied, unlike c, e and t.
        return result.o(500L);
    }

    @Override
    public long e() {
        h0_2 client = this.measurement;
        zzdm result = new zzdm();
        client.b(new r0(client, result, 1));
        Long value = (Long) zzdm.zza(result.m(500L), Long.class);
        // When no Long comes back, a value is made locally instead, and the shared counter
        // client.f changes on every such call.
        if (value == null) {
            long nanoTime = System.nanoTime();
            // getClass() is called only so that a null client.b throws NullPointerException here;
            // its result is unused.
            client.b.getClass();
            long seed = System.currentTimeMillis() ^ nanoTime;
            // The Random is seeded with currentTimeMillis XOR nanoTime. Because f is
            // pre-incremented, repeated fallbacks add 1, 2, 3 and so on to the random part, and
            // the long sum wraps silently on overflow.
            return new Random(seed).nextLong() + ++client.f;
        }
        return value;
    }

    @Override
    public String f() {
        h0_2 client = this.measurement;
        zzdm result = new zzdm();
        client.b(new r0(client, result, 3));
        return result.o(500L);
    }

    @Override
    public void i(Bundle bundle) {
        h0_2 client = this.measurement;
        // No zzdm holder is created here, so nothing is read back for the caller.
        client.b(new l0_2(client, bundle, 0));
    }

    @Override
    public void j(String s) {
        h0_2 client = this.measurement;
        client.b(new m0_2(client, s, 2));
    }

    @Override
    public String p() {
        h0_2 client = this.measurement;
        zzdm result = new zzdm();
        client.b(new r0(client, result, 2));
        return result.o(50L);
    }

    @Override
    public void q(String s, String name, Bundle bundle) {
        h0_2 client = this.measurement;
        client.b(new k0_2(client, s, name, bundle, 0));
    }

    @Override
    public String r() {
        h0_2 client = this.measurement;
        zzdm result = new zzdm();
        client.b(new r0(client, result, 4));
        return result.o(500L);
    }

    @Override
    public void s(String s, String name, Bundle bundle) {
        h0_2 client = this.measurement;
        client.b(new i0_2(client, s, name, bundle, true, 2));
    }

    @Override
    public List t(String s, String name) {
        h0_2 client = this.measurement;
        zzdm result = new zzdm();
        client.b(new k0_2(client, s, name, result, 1));
        List list = (List) zzdm.zza(result.m(5000L), List.class);
        if (list == null) {
            // A null list after zzdm.zza becomes the immutable Collections.emptyList(), so t never
            // returns null.
            return Collections.emptyList();
        }
        return list;
    }

    @Override
    public void u(String value) {
        h0_2 client = this.measurement;
        client.b(new m0_2(client, value, 1));
    }

    @Override
    public Map v(String s, String name, boolean flag) {
        h0_2 client = this.measurement;
        zzdm result = new zzdm();
        client.b(new i0_2(client, s, name, flag, result));
        Bundle bundle = result.m(5000L);
        // A missing or empty bundle returns the immutable Collections.emptyMap(). Only the
        // non-empty case builds a fresh, modifiable HashMap.
        if (bundle == null || bundle.size() == 0) {
            return Collections.emptyMap();
        }
        HashMap hashMap = new HashMap(bundle.size());
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only Double, Long and String values are copied; Integer, Boolean, nested Bundle and
            // any other type are dropped. For example, {count=3L, flag=true, name="x"} becomes
            // {count=3, name=x}.
            if ((value instanceof Double) || (value instanceof Long) || (value instanceof String)) {
                hashMap.put(key, value);
            }
        }
        return hashMap;
    }
}
