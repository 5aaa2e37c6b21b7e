package com.branoria.vpn_core_lib.setup.models;

/**
 * Protocol of a server link, chosen from its scheme by ServerConfigParser.
 */
public enum ProtocolType {
    VMESS, VLESS, CUSTOM, WIREGUARD, SHADOWSOCKS, SOCKS, TROJAN
}
