package callbacks;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import app.vpn3.XrayVpnPlugin;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import models.VpnState;

import permissions.PendingPermission;

/**
 * The kind picks what target is: 4 = the XrayVpnPlugin whose VPN consent requestPermission asks for.
 * 5 = a CharSequence that invoke cuts a range out of.
 */
public final class PermissionRequester extends Lambda implements Function1 {
    public final int kind;
    public final Object target;

    public PermissionRequester(int kind, Object target) {
        super(1);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 5: // the piece of the target CharSequence at the kotlin.ranges.IntRange given (SplitSequence's transform)
                return kotlin.text.StringsKt.substring((CharSequence) target, (kotlin.ranges.IntRange) value);
            default:
                throw new IllegalStateException("kind " + kind + " is not a function");
        }
    }

    // Kind 4: asks for VPN consent; PermissionResultHandler answers once the consent activity returns.
    public void requestPermission(MethodChannel.Result result) {
        XrayVpnPlugin plugin = (XrayVpnPlugin) target;
        Intent intent = VpnService.prepare(XrayVpnPlugin.flutterPluginBinding.getApplicationContext());
        if (intent == null) {
            result.success(null);
            XrayVpnPlugin.updateVpnState(plugin, VpnState.Disable);
            return;
        }
        Activity activity = plugin.permissionHandler.activity;
        plugin.permissionHandler.pendingResult = new PendingPermission(result, plugin);
        activity.startActivityForResult(intent, 0);
    }
}
