package app.vpn2

import app.config.MmkvStore
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import java.net.HttpURLConnection
import java.net.URL

// The SETTING store key that holds the backend's base address (e.g. http://localhost:8080).
const val BACKEND_URL_KEY = "backend_url"

// The backend's record of one device: {"status": "...", "links": ["vless://...", ...]}.
fun fetchDevice(deviceId: String): JsonObject {
    val base = (MmkvStore.settingStore.invoke() as MMKV).decodeString(BACKEND_URL_KEY)
    val connection = URL("$base/device/$deviceId").openConnection() as HttpURLConnection
    try {
        return JsonParser.parseString(connection.inputStream.bufferedReader().readText()).asJsonObject
    } finally {
        connection.disconnect()
    }
}
