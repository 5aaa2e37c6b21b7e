package app.vpn3;

import A3.J_2;

import a4.Unit;

import l4.l_2;

import m4.Intrinsics;
import m4.g_2;

import models.VpnAlwaysOn;
import models.VpnState;

/**
 * handlerId selects the payload: 0 forwards a VpnAlwaysOn name and any other id forwards a
 * VpnState value, both on the plugin's control channel.
 */
public final class VpnStateUpdateFunction extends g_2 implements l_2 {
    public VpnStateUpdateFunction(int arity, Object receiver, Class owner, String name, String signature, int flags, int handlerId) {
        super(arity, receiver, owner, name, signature, flags);
        this.handlerId = handlerId;
    }

    @Override
    public final Object i(Object obj) {
        switch (this.handlerId) {
            case 0:
                VpnAlwaysOn alwaysOn = (VpnAlwaysOn) obj;
                Intrinsics.e(alwaysOn, "p0");
                // The channel is created in XrayVpnPlugin.l, so calling this before l throws
                // instead of dropping the update.
                J_2 channel = ((XrayVpnPlugin) this.p).vpnControlChannel;
                if (channel != null) {
                    channel.x("UPDATE_ALWAYS_ON_STATE_HANDLER", alwaysOn.name(), null);
                    return Unit.a;
                }
                Intrinsics.i("vpnControlChannel");
                throw null;
            default:
                VpnState vpnState = (VpnState) obj;
                Intrinsics.e(vpnState, "p0");
                J_2 stateChannel = ((XrayVpnPlugin) this.p).vpnControlChannel;
                if (stateChannel != null) {
                    stateChannel.x("UPDATE_VPN_STATE_HANDLER", vpnState.value, null);
                    return Unit.a;
                }
                Intrinsics.i("vpnControlChannel");
                throw null;
        }
    }
    public final int handlerId;
}
