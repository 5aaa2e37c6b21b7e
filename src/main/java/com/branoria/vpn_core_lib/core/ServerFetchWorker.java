/*
 * A WorkManager worker that derives a device id from ANDROID_ID when it is constructed. Each
 * doWork call launches GetServersCoroutine, with the worker as argument, on a scope that uses the
 * IO dispatcher.
 */
package com.branoria.vpn_core_lib.core;

import kotlinx.coroutines.CoroutineScope;

import android.content.Context;
import android.provider.Settings;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.UUID;

import app.vpn2.GetServersCoroutine;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class ServerFetchWorker extends Worker {

    public final String deviceId;

    public final CoroutineScope scope;

    public ServerFetchWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        // Construction fails here with NullPointerException if Settings.Secure returns null for
        // android_id, rather than hashing null.
        Intrinsics.checkNotNullExpressionValue(androidId, "getString(context.conten\u2026ttings.Secure.ANDROID_ID)");
        // This is the same derivation as in QSTileServise, so both produce the same id string on
        // one device.
        String deviceId = UUID.nameUUIDFromBytes(androidId.getBytes(Charsets.UTF_8)).toString();
        Intrinsics.checkNotNullExpressionValue(deviceId, "nameUUIDFromBytes(\n     \u2026\n            ).toString()");
        // These checks come after context has already been used above, so a null context fails
        // earlier, at getContentResolver.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(workerParameters, "workerParams");
        this.deviceId = deviceId;
    }

    @Override
    public ListenableWorker.Result doWork() {
        // launch returns at once, and the coroutine runs on the IO scope after doWork has already
        // returned.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new GetServersCoroutine(this, null));
        // The result is always success. Nothing GetServersCoroutine produces reaches
        // it.
        return ListenableWorker.Result.success();
    }
}
