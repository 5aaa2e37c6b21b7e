/*
 * Forwards native VPN status values to Dart over the plugin's vpn_control channel, as a Kotlin
 * function object that native callbacks can invoke. The handlerId fixed at construction picks the
 * branch: 0 sends a VpnAlwaysOn name as UPDATE_ALWAYS_ON_STATE_HANDLER, and any other id sends a
 * VpnState value as UPDATE_VPN_STATE_HANDLER. The receiver given to the superclass must be an
 * XrayVpnPlugin, because invoke casts it.
 */
package app.vpn3;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import models.VpnAlwaysOn;
import models.VpnState;

public final class VpnStateUpdateFunction extends FunctionReferenceImpl implements Function1 {
    public VpnStateUpdateFunction(int arity, Object receiver, Class owner, String name, String signature, int flags, int handlerId) {
        super(arity, receiver, owner, name, signature, flags);
        this.handlerId = handlerId;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.handlerId) {
            case 0:
                // The argument is cast unchecked, so a caller built with id 0 must pass a
                // VpnAlwaysOn or get a ClassCastException.
                VpnAlwaysOn alwaysOn = (VpnAlwaysOn) obj;
                Intrinsics.checkNotNullParameter(alwaysOn, "p0");
                // The channel is created in XrayVpnPlugin.onAttachedToEngine, so calling this before onAttachedToEngine throws
                // instead of dropping the update.
                MethodChannel channel = ((XrayVpnPlugin) this.receiver).vpnControlChannel;
                if (channel != null) {
                    channel.invokeMethod("UPDATE_ALWAYS_ON_STATE_HANDLER", alwaysOn.name());
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("vpnControlChannel");
                throw null;
            // Every id other than 0 lands here; XrayVpnPlugin builds its status-receiver function
            // with id 1.
            default:
                VpnState vpnState = (VpnState) obj;
                Intrinsics.checkNotNullParameter(vpnState, "p0");
                MethodChannel stateChannel = ((XrayVpnPlugin) this.receiver).vpnControlChannel;
                if (stateChannel != null) {
                    stateChannel.invokeMethod("UPDATE_VPN_STATE_HANDLER", vpnState.value);
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("vpnControlChannel");
                throw null;
        }
    }
    public final int handlerId;
}
