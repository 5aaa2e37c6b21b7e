/*
 * A VpnService that hands itself to VpnController as a soft reference when created and passes
 * destroy and start commands on to it. When the core's running state changes, onStatusChanged
 * either opens a TunDevice named after the current server's remarks, with the saved external apps'
 * packages left outside it, or closes the one it holds. The static checkAlwaysOn reads whichever
 * host VpnController holds and pushes the result through updateAlwaysOnHandler.
 */
package com.branoria.vpn_core_lib.core;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import app.storage.SettingsStore;
import app.vpn.VpnController;

import com.branoria.vpn_core_lib.setup.models.ExternalAppData;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

import models.VpnAlwaysOn;

import service.VpnServiceHost;

import tun.TunDevice;

import xray.XrayCore;

public final class XRayVpnService extends VpnService implements VpnServiceHost {
    // Set by XrayVpnPlugin: pushes the always-on state to Dart.
    public static Function1 updateAlwaysOnHandler;
    public static VpnAlwaysOn alwaysOnState = VpnAlwaysOn.Disabled;

    public TunDevice tunnel;

    // Always-on is known from the running VPN service; with none running it is off.
    public static void checkAlwaysOn() {
        SoftReference<VpnServiceHost> host = VpnController.serviceHost;
        Object service = host != null ? host.get() : null;
        // The SDK check comes first because VpnService.isAlwaysOn exists only from Android 10 (Q);
        // on older devices, or once the soft reference is cleared, the state is Disabled.
        alwaysOnState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && service instanceof XRayVpnService
                && ((XRayVpnService) service).isAlwaysOn() ? VpnAlwaysOn.Enabled : VpnAlwaysOn.Disabled;
        // updateAlwaysOnHandler must be set before checkAlwaysOn runs.
        updateAlwaysOnHandler.invoke(alwaysOnState);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VpnController.attachService(new SoftReference<>(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VpnController.handleDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnController.handleStartCommand();
        // START_STICKY lets the system restart the service after killing it, with a null intent,
        // which this method never reads.
        return START_STICKY;
    }

    // The tunnel follows the core: open while it runs, closed once it stops. The saved external apps stay out of it.
    @Override
    public void onStatusChanged() {
        if (XrayCore.isRunning()) {
            List<String> disallowedApps = new ArrayList<>();
            for (ExternalAppData app : SettingsStore.getExternalApps()) {
                disallowedApps.add(app.getPackageName());
            }
            tunnel = new TunDevice(VpnController.currentServer.getRemarks(), disallowedApps);
        } else if (tunnel != null) {
            tunnel.close();
            tunnel = null;
        }
    }

    @Override
    public void stopVpn() {
        stopSelf();
    }

    @Override
    public Service getService() {
        return this;
    }
}
