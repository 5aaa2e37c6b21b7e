/*
 * An Android service that VpnController drives. On create it registers itself with the controller
 * through a SoftReference, and it forwards start and destroy calls to the controller. It
 * implements VpnServiceHost: protect returns true for any socket and stopVpn stops the service.
 */
package com.branoria.vpn_core_lib.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.lang.ref.SoftReference;

import service.VpnServiceHost;
import app.vpn.VpnController;

public final class XRayProxyOnlyService extends Service implements VpnServiceHost {

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; a bindService call gets no binder.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // The SoftReference lets the controller reach this service without keeping it strongly
        // reachable.
        VpnController.attachService(new SoftReference<>(this));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        VpnController.handleDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        VpnController.handleStartCommand();
        // If the process is killed, the system recreates the service and calls
        // this again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public final void onStatusChanged() {
    }

    @Override
    public final boolean protect(int socket) {
        return true;
    }

    @Override
    public final void stopVpn() {
        // stopSelf ends the service, which then gets onDestroy and so calls
        // VpnController.handleDestroy.
        stopSelf();
    }

    @Override
    public final Service getService() {
        return this;
    }
}
