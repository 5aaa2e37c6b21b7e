package com.branoria.vpn_core_lib.setup.models

/**
 * An installed app the user may route outside the VPN; icon is a base64 PNG.
 */
data class ExternalAppData(val label: String, val packageName: String, val icon: String)
