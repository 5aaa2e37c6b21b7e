package service;

import android.app.Service;

// What VpnController needs from the running service, VPN or proxy-only.
public interface VpnServiceHost {
    void onStatusChanged();

    boolean protect(int socket);

    void stopVpn();

    Service getService();
}
