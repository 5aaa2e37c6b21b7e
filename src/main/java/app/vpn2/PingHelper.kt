package app.vpn2

import android.content.Context
import app.storage.SettingsStore
import java.net.InetSocketAddress
import java.net.Socket

object PingHelper {
    // TCP connect time in ms to the saved server's address and port; -1 when it can't be reached.
    fun measureDelay(context: Context, id: String): Long {
        val settings = SettingsStore.getServerConfig(id)?.outboundBean?.settings ?: return -1
        val vnext = settings.vnext?.firstOrNull()
        val server = settings.servers?.firstOrNull()
        val address = vnext?.address ?: server?.address ?: return -1
        val port = vnext?.port ?: server?.port ?: return -1
        return try {
            Socket().use {
                val start = System.nanoTime()
                it.connect(InetSocketAddress(address, port), 3000)
                (System.nanoTime() - start) / 1_000_000
            }
        } catch (e: Exception) {
            -1
        }
    }
}
