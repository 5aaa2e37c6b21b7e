package com.branoria.vpn_core_lib.setup.models

import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * One saved server: protocol, subscription id, remarks and the Xray outbound built from its link.
 */
data class ServerConfig(
    var configVersion: Int,
    var configType: ProtocolType,
    var subscriptionId: String,
    var addedTime: Long,
    var remarks: String,
    var outboundBean: XrayConfig.OutboundBean?,
    var fullConfig: XrayConfig?,
) {
    // Java callers pass Kotlin's defaults mask: each set bit leaves that value at its default.
    constructor(configVersion: Int, configType: ProtocolType, subscriptionId: String?, addedTime: Long, remarks: String?,
                outboundBean: XrayConfig.OutboundBean?, fullConfig: XrayConfig?, mask: Int, marker: DefaultConstructorMarker?) : this(
        mask.pick(0, configVersion, 3), configType, mask.pick(2, subscriptionId, "")!!,
        mask.pick(3, addedTime, System.currentTimeMillis()), mask.pick(4, remarks, "")!!, outboundBean, fullConfig)
}

// Bit `bit` of a defaults mask set: the default, else the passed value. (A masked slot whose
// default is null arrives as null, so those slots are passed through as they are.)
internal fun <T> Int.pick(bit: Int, value: T, default: T): T = if (this and (1 shl bit) != 0) default else value
