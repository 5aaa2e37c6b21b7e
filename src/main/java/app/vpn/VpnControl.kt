package app.vpn

import app.storage.SettingsStore
import com.tencent.mmkv.MMKV

object VpnControl {
    // Stores the vpn_settings map in the SETTING store, one key per entry (flags as booleans, the rest as text).
    fun update(map: HashMap<String, Any>) {
        val store = SettingsStore.settingStore.value as MMKV
        for ((key, value) in map) {
            if (value is Boolean) store.encode(key, value) else store.encode(key, value.toString())
        }
    }
}
