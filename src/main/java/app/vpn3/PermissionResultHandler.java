package app.vpn3;

import A3.f_2;

import K3.n_2;
import K3.p_2;

import android.content.Intent;
import android.util.Log;

import m4.Intrinsics;

import models.VpnState;

import permissions.PendingPermission;

/**
 * Handles the answer to the VPN permission request; the pending request is taken from
 * pendingResult and cleared once an answer arrives.
 */
public final class PermissionResultHandler implements p_2 {

    public f_2 activityBinding;
    public PendingPermission pendingResult;

    @Override
    public boolean a(int requestCode, int resultCode, Intent intent) {
        // With no activity attached, the pending request is dropped and false is returned, so the
        // result is reported as not handled here.
        if (activityBinding == null) {
            Log.i("PermissionManager", "Activity has been detached");
            PendingPermission pendingResult = this.pendingResult;
            Intrinsics.b(pendingResult);
            Boolean bool = Boolean.FALSE;
            if (bool.booleanValue()) {
                ((n_2) pendingResult.result).b(null);
                XrayVpnPlugin.updateVpnState((XrayVpnPlugin) pendingResult.plugin, VpnState.Disable);
            }
            this.pendingResult = null;
            return false;
        }
        // Only request code 0 is claimed. resultCode -1 is Activity.RESULT_OK; whatever the
        // result, the pending request is cleared and true is returned.
        if (requestCode == 0) {
            PendingPermission pendingResult = this.pendingResult;
            Intrinsics.b(pendingResult);
            Boolean bool = Boolean.valueOf(resultCode == -1);
            if (bool.booleanValue()) {
                ((n_2) pendingResult.result).b(null);
                XrayVpnPlugin.updateVpnState((XrayVpnPlugin) pendingResult.plugin, VpnState.Disable);
            }
            this.pendingResult = null;
            return true;
        }
        return false;

    }
}
