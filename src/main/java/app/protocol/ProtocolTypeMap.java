/*
 * Translates a ProtocolType constant's ordinal into a case number for switching, from VMESS 1
 * through TROJAN 7; constants without an entry keep 0. Each assignment is guarded separately so
 * that a constant missing at run time, which raises NoSuchFieldError, only leaves its own slot at
 * 0.
 */
package app.protocol;

import com.branoria.vpn_core_lib.setup.models.ProtocolType;

/**
 * ProtocolType 的 switch 映射表
 */
public abstract class ProtocolTypeMap {
    public static final int[] caseByOrdinal;

    static {
        // Sized by the enum's current constant count so every ordinal is a valid index.
        int[] map = new int[ProtocolType.values().length];
        try {
            map[ProtocolType.VMESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[ProtocolType.VLESS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[ProtocolType.CUSTOM.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[ProtocolType.WIREGUARD.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[ProtocolType.SHADOWSOCKS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[ProtocolType.SOCKS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[ProtocolType.TROJAN.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        caseByOrdinal = map;
    }
}
