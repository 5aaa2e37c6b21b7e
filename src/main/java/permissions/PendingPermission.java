package permissions;

import app.vpn3.XrayVpnPlugin;

import io.flutter.plugin.common.MethodChannel;

// A VPN consent request waiting for the activity result.
public final class PendingPermission {
    public final MethodChannel.Result result;
    public final XrayVpnPlugin plugin;

    public PendingPermission(MethodChannel.Result result, XrayVpnPlugin plugin) {
        this.result = result;
        this.plugin = plugin;
    }
}
