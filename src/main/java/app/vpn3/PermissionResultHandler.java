package app.vpn3;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.PluginRegistry;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import app.state.VpnException;

import models.VpnState;

import permissions.PendingPermission;

/**
 * Handles the answer to the VPN permission request; the pending request is taken from
 * pendingResult, answered and cleared once an answer arrives.
 */
public final class PermissionResultHandler implements PluginRegistry.ActivityResultListener {

    public FlutterActivity activity;
    public PendingPermission pendingResult;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // With no activity attached, the pending request is answered NeedAcceptPermission and false
        // is returned, so the result is reported as not handled here.
        if (activity == null) {
            Log.i("PermissionManager", "Activity has been detached");
            PendingPermission pendingResult = this.pendingResult;
            Intrinsics.checkNotNull(pendingResult);
            pendingResult.result.error("NeedAcceptPermission",
                    VpnException.NO_PERMISSION.getMessage(), null);
            this.pendingResult = null;
            return false;
        }
        // Only request code 0 is claimed. RESULT_OK answers success; any other result
        // answers NeedAcceptPermission. Either way the pending request is cleared and true is returned.
        if (requestCode == 0) {
            PendingPermission pendingResult = this.pendingResult;
            Intrinsics.checkNotNull(pendingResult);
            if (resultCode == Activity.RESULT_OK) {
                pendingResult.result.success(null);
                XrayVpnPlugin.updateVpnState(pendingResult.plugin, VpnState.Disable);
            } else {
                pendingResult.result.error("NeedAcceptPermission",
                        VpnException.NO_PERMISSION.getMessage(), null);
            }
            this.pendingResult = null;
            return true;
        }
        return false;

    }
}
