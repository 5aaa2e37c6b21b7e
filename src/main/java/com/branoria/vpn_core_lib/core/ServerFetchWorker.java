package com.branoria.vpn_core_lib.core;

import A4.e_2;

import android.content.Context;
import android.provider.Settings;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.UUID;

import app.vpn2.GetServersCoroutine;

import m4.h_2;

import t4.a_2;

import v4.C_2;
import v4.v_2;

import y0.n_2;

public final class ServerFetchWorker extends Worker {

    public final String deviceId;

    public final e_2 scope;

    public ServerFetchWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.scope = v_2.a(C_2.b);
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        h_2.d(androidId, "getString(context.conten\u2026ttings.Secure.ANDROID_ID)");
        // Same derivation as QSTileServise.onClick: a name-based UUID of android_id, so the ID
        // stays fixed for a device.
        String deviceId = UUID.nameUUIDFromBytes(androidId.getBytes(a_2.a)).toString();
        h_2.d(deviceId, "nameUUIDFromBytes(\n     \u2026\n            ).toString()");
        h_2.e(context, "context");
        h_2.e(workerParameters, "workerParams");
        this.deviceId = deviceId;
    }

    @Override
    public n_2 h() {
        v_2.i(this.scope, null, new GetServersCoroutine(this, null), 3);
        // The result is always built from y0.h_2.c. Nothing GetServersCoroutine produces reaches
        // it.
        return new n_2(y0.h_2.c);
    }
}
