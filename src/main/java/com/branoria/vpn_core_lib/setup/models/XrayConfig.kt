/*
 * Models an Xray outbound as nested data classes whose property names match Xray's JSON keys, so
 * serialising an OutboundBean yields the outbound object. A link parser fills StreamSettingsBean
 * in two steps: populateTransportSettings sets network and one transport's settings map and
 * returns a host-derived sni, then populateTlsSettings puts that sni, or the link's own, into the
 * TLS or REALITY bean. Both methods only assign fields, so a second call overwrites network or
 * security but keeps settings maps set by an earlier transport.
 */
package com.branoria.vpn_core_lib.setup.models

import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * Xray config parts; a ServerConfig carries one outbound. Property names are Xray's JSON keys.
 * The (..., mask, marker) constructors take Kotlin's defaults mask from Java callers (see pick).
 */
class XrayConfig {
    data class OutboundBean(
        var tag: String, var protocol: String, var settings: OutSettingsBean?, var streamSettings: StreamSettingsBean?,
        var proxySettings: Map<String, Any?>?, var sendThrough: String?, var mux: Map<String, Any?>?,
    ) {
        /**
         * Mask bit 0 restores tag "proxy" and bit 1 an empty protocol; other bits are ignored.
         * With a bit clear, a null tag or protocol fails at !! with NullPointerException.
         */
        constructor(tag: String?, protocol: String?, settings: OutSettingsBean?, streamSettings: StreamSettingsBean?,
                    proxySettings: Map<String, Any?>?, sendThrough: String?, mux: Map<String, Any?>?, mask: Int,
                    marker: DefaultConstructorMarker?) : this(mask.pick(0, tag, "proxy")!!, mask.pick(1, protocol, "")!!,
            settings, streamSettings, proxySettings, sendThrough, mux)

        data class OutSettingsBean(
            var vnext: List<VnextBean>?, var servers: List<ServersBean>?, var response: Map<String, Any?>?,
            var network: String?, var address: String?, var port: Int?, var domainStrategy: String?, var redirect: String?,
            var userLevel: Int?, var inboundTag: String?, var secretKey: String?, var peers: List<Map<String, Any?>>?,
        ) {
            // The mask is not read here: every value, null included, is passed through as given.
            constructor(vnext: List<VnextBean>?, servers: List<ServersBean>?, response: Map<String, Any?>?,
                        network: String?, address: String?, port: Int?, domainStrategy: String?, redirect: String?,
                        userLevel: Int?, inboundTag: String?, secretKey: String?, peers: List<Map<String, Any?>>?,
                        mask: Int, marker: DefaultConstructorMarker?) : this(vnext, servers, response, network, address,
                port, domainStrategy, redirect, userLevel, inboundTag, secretKey, peers)

            data class VnextBean(var address: String, var port: Int, var users: List<UsersBean>) {
                // Bits 0 to 2 restore address "", port 443 and an empty users list; for example
                // mask 2 keeps the passed address and users but sets port 443.
                constructor(address: String?, port: Int, users: List<UsersBean>?, mask: Int, marker: DefaultConstructorMarker?) :
                        this(mask.pick(0, address, "")!!, mask.pick(1, port, 443), mask.pick(2, users, listOf())!!)

                data class UsersBean(
                    var id: String, var alterId: Int?, var security: String, var level: Int, var encryption: String,
                    var flow: String,
                ) {
                    // Bit 1 (alterId) is never checked, so alterId passes as given; bits 2 and 3
                    // give security "auto" and level 8, so mask 12 yields those two defaults and
                    // keeps id, encryption and flow as passed.
                    constructor(id: String?, alterId: Int?, security: String?, level: Int, encryption: String?,
                                flow: String?, mask: Int, marker: DefaultConstructorMarker?) : this(
                        mask.pick(0, id, "")!!, alterId, mask.pick(2, security, "auto")!!, mask.pick(3, level, 8),
                        mask.pick(4, encryption, "")!!, mask.pick(5, flow, "")!!)
                }
            }

            data class ServersBean(
                var address: String, var method: String?, var ota: Boolean, var password: String?, var port: Int,
                var level: Int, var email: String?, var flow: String?, var ivCheck: Boolean?,
                var users: List<Map<String, Any?>>?,
            ) {
                /**
                 * Only bits 0, 4 and 5 are read, giving address "", port 443 and level 8; ota and
                 * every nullable field pass through unchanged.
                 */
                constructor(address: String?, method: String?, ota: Boolean, password: String?, port: Int, level: Int,
                            email: String?, flow: String?, ivCheck: Boolean?, users: List<Map<String, Any?>>?, mask: Int,
                            marker: DefaultConstructorMarker?) : this(mask.pick(0, address, "")!!, method, ota, password,
                    mask.pick(4, port, 443), mask.pick(5, level, 8), email, flow, ivCheck, users)
            }
        }

        data class StreamSettingsBean(
            var network: String, var security: String, var tcpSettings: Map<String, Any?>?,
            var kcpSettings: Map<String, Any?>?, var wsSettings: Map<String, Any?>?,
            var httpupgradeSettings: Map<String, Any?>?, var httpSettings: Map<String, Any?>?,
            var quicSettings: Map<String, Any?>?, var grpcSettings: Map<String, Any?>?,
            var tlsSettings: TlsSettingsBean?, var realitySettings: TlsSettingsBean?, var sockopt: Map<String, Any?>?,
        ) {
            /**
             * Bit 0 gives network "tcp" and bit 1 an empty security; the settings maps and TLS
             * beans pass through unchanged.
             */
            constructor(network: String?, security: String?, tcpSettings: Map<String, Any?>?,
                        kcpSettings: Map<String, Any?>?, wsSettings: Map<String, Any?>?,
                        httpupgradeSettings: Map<String, Any?>?, httpSettings: Map<String, Any?>?,
                        quicSettings: Map<String, Any?>?, grpcSettings: Map<String, Any?>?, tlsSettings: TlsSettingsBean?,
                        realitySettings: TlsSettingsBean?, sockopt: Map<String, Any?>?, mask: Int,
                        marker: DefaultConstructorMarker?) : this(mask.pick(0, network, "tcp")!!,
                mask.pick(1, security, "")!!, tcpSettings, kcpSettings, wsSettings, httpupgradeSettings, httpSettings,
                quicSettings, grpcSettings, tlsSettings, realitySettings, sockopt)

            /**
             * Sets the transport and its settings. Returns the transport's host (for tcp with an http
             * header, ws, httpupgrade, h2), which callers use as sni when the link's sni is blank.
             */
            fun populateTransportSettings(transport: String, headerType: String?, host: String?, path: String?,
                                          seed: String?, quicSecurity: String?, key: String?, mode: String?,
                                          serviceName: String?): String {
                // network is set before the switch, so an unlisted transport still becomes
                // network, with no settings map and an empty sni returned.
                network = transport
                // Comma list to trimmed, non-empty hosts: " a.com, b.com," gives [a.com, b.com],
                // and a null host gives an empty list.
                val hosts = host.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
                // A null headerType is written as type "none"; this one header map is used by tcp,
                // kcp and quic alike.
                val header = mapOf("type" to (headerType ?: "none"))
                var sni = ""
                when (transport) {
                    "tcp" -> if (headerType == "http") {
                        // Only the http-header case yields an sni, the first parsed host; plain
                        // tcp returns "".
                        sni = hosts.firstOrNull().orEmpty()
                        // A null or empty path becomes "/"; path is a one-element list while Host
                        // takes every parsed host.
                        val request = mapOf("path" to listOf(path.orEmpty().ifEmpty { "/" }), "headers" to mapOf("Host" to hosts))
                        // Adding request to the header gives {type: http, request: {path,
                        // headers}}.
                        tcpSettings = mapOf("header" to header + ("request" to request))
                    } else {
                        tcpSettings = mapOf("header" to header)
                    }
                    "kcp" -> kcpSettings = mapOf("header" to header, "seed" to seed?.ifBlank { null })
                    "ws" -> {
                        // ws and httpupgrade take host unsplit and untrimmed, so "a.com,b.com" is
                        // both the sni and the Host value.
                        sni = host.orEmpty()
                        wsSettings = mapOf("path" to path, "headers" to mapOf("Host" to host))
                    }
                    "httpupgrade" -> {
                        sni = host.orEmpty()
                        httpupgradeSettings = mapOf("path" to path, "host" to host)
                    }
                    "h2", "http" -> {
                        // Both "h2" and "http" are stored as network "h2" with the parsed host
                        // list.
                        network = "h2"
                        sni = hosts.firstOrNull().orEmpty()
                        httpSettings = mapOf("host" to hosts, "path" to path)
                    }
                    "quic" -> quicSettings = mapOf("security" to quicSecurity, "key" to key, "header" to header)
                    "grpc" -> grpcSettings = mapOf("serviceName" to serviceName, "multiMode" to (mode == "multi"))
                }
                return sni
            }

            /** Sets security; "tls" and "reality" also get their settings from the link's values. */
            fun populateTlsSettings(streamSecurity: String, allowInsecure: Boolean, sni: String, fingerprint: String?,
                                    alpns: String?, publicKey: String?, shortId: String?, spiderX: String?) {
                // Any string is stored; only "tls" and "reality" also set a bean below, and a bean
                // set by an earlier call is kept.
                security = streamSecurity
                // "h2, http/1.1" gives [h2, http/1.1]; a null or blank value gives null rather
                // than an empty list.
                val alpn = alpns.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { null }
                // One bean shape serves both modes: publicKey, shortId and spiderX are carried for
                // tls too, and fingerprint and alpn for reality.
                val tls = TlsSettingsBean(allowInsecure, sni, alpn, fingerprint, publicKey, shortId, spiderX)
                when (streamSecurity) {
                    "tls" -> tlsSettings = tls
                    "reality" -> realitySettings = tls
                }
            }

            data class TlsSettingsBean(
                var allowInsecure: Boolean, var serverName: String, var alpn: List<String>?, var fingerprint: String?,
                var publicKey: String?, var shortId: String?, var spiderX: String?,
            )
        }
    }
}
